/*
 * Fetches the hero through get_my_hero with the client's default arguments and writes level, gold,
 * current HP/MP and base HP/MP into PlayerDataManager.
 */
package com.dorvaza.stardust_story

import android.content.Context

import org.json.JSONObject

/**
 * 重新拉取英雄最新属性到 PlayerDataManager。
 */
private suspend fun refreshHeroStats(context: Context) {
    // Exceptions are discarded, so a failed request leaves the earlier values untouched.
    try {
        val respStr = MadokaGameApiClient.requestGameApi(context, "get_my_hero")
        val json = JSONObject(respStr)
        if (json.optBoolean("success", false)) {
            val hero = json.getJSONObject("hero")
            // Missing fields fall back to level 1, gold 0, current HP 1, current MP 0, and maximum
            // HP and MP 1.
            PlayerDataManager.myLevel.intValue = hero.optInt("level", 1)
            PlayerDataManager.myGold.intValue = hero.optInt("gold", 0)
            PlayerDataManager.myCurrentHp.intValue = hero.optInt("current_hp", 1)
            PlayerDataManager.myMaxHp.intValue = hero.optInt("base_hp", 1)
            PlayerDataManager.myCurrentMp.intValue = hero.optInt("current_mp", 0)
            PlayerDataManager.myMaxMp.intValue = hero.optInt("base_mp", 1)
        }
    } catch (_: Exception) { }
}
