/*
 * Fetches the player's hero and writes only level and gold into the given states, defaulting to 1
 * and 0 when fields are missing. Any failure, including a missing hero object, leaves both states
 * unchanged.
 */
package com.dorvaza.stardust_story

import android.content.Context

import androidx.compose.runtime.MutableIntState

import org.json.JSONObject

/**
 * 拉取自己的英雄属性,把等级和金币写入对应状态。
 */
suspend fun loadHeroStats(
    context: Context,
    myLevel: MutableIntState,
    myGold: MutableIntState
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "get_my_hero")
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            val heroObj = json.getJSONObject("hero")
            myLevel.intValue = heroObj.optInt("level", 1)
            myGold.intValue = heroObj.optInt("gold", 0)
        }
    } catch (_: Exception) { }
}
