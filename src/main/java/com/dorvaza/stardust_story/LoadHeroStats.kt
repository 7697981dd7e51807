/*
 * Fetches the hero record through the get_my_hero action and copies level, gold, current HP/MP and
 * base HP/MP into the shared PlayerDataManager state; submitOrAcceptQuest launches it after a
 * successful quest action.
 */
package com.dorvaza.stardust_story

import android.content.Context

import org.json.JSONObject

/**
 * 重新拉取英雄最新属性到 PlayerDataManager。
 * 在接受/提交任务后调用，同步等级、金币、HP/MP 等状态。
 */
internal suspend fun loadHeroStats(context: Context) {
    // Every failure, whether malformed JSON or a missing hero object, is
    // swallowed, so the earlier PlayerDataManager values stay in place.
    try {
        val respStr = MadokaGameApiClient.requestGameApi(context, "get_my_hero", false)
        val json = JSONObject(respStr)
        if (json.optBoolean("success", false)) {
            val hero = json.getJSONObject("hero")
            PlayerDataManager.myLevel.intValue = hero.optInt("level", 1)
            PlayerDataManager.myGold.intValue = hero.optInt("gold", 0)
            PlayerDataManager.myCurrentHp.intValue = hero.optInt("current_hp", 1)
            PlayerDataManager.myMaxHp.intValue = hero.optInt("base_hp", 1)
            PlayerDataManager.myCurrentMp.intValue = hero.optInt("current_mp", 0)
            PlayerDataManager.myMaxMp.intValue = hero.optInt("base_mp", 1)
        }
    } catch (_: Exception) { }
}
