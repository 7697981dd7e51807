/*
 * Re-fetches only the guild feed and stores its "feeds" array in the caller's state. Any failure,
 * including a response without success, silently keeps the previous value.
 */
package com.dorvaza.stardust_story

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

suspend fun refreshGuildFeed(context: Context, guildFeeds: MutableState<JSONArray?>) {
    try {
        val result = MadokaGameApiClient.requestGameApi(context, "get_guild_feed", notice = false)
        val response = JSONObject(result)
        if (response.optBoolean("success")) {
            guildFeeds.value = response.optJSONArray("feeds")
        }
    } catch (e: Exception) {
        // 隐藏网络错误
    }
}
