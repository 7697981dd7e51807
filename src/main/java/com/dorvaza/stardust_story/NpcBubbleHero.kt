/*
 * Requests get_my_hero and checks that a successful response carries a hero object, swallowing
 * every exception so the caller never sees an outcome.
 */
package com.dorvaza.stardust_story

import android.content.Context

import org.json.JSONObject

/**
 * NPC 气泡内加载 get_my_hero，获取英雄数据。
 */
internal suspend fun loadHero(context: Context) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "get_my_hero")
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            json.getJSONObject("hero") // 结果未被使用，缺少 hero 字段时抛出异常并被忽略
        }
    } catch (_: Exception) {
    }
}
