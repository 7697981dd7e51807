/*
 * Loads the player's guild detail and then the guild feed with two game API calls in sequence, and
 * writes the results into Compose state that the caller owns. If the detail request fails or
 * returns no success, the feed is never fetched. An unsuccessful detail response also resets the
 * guild id to 0 and closes the view.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

suspend fun refreshGuildDetail(
    context: Context,
    onGuildIdChange: (Int) -> Unit,
    onClose: () -> Unit,
    guildDetail: MutableState<JSONObject?>,
    guildFeeds: MutableState<JSONArray?>
) {
    try {
        // The only parameter is the current time in milliseconds, as a string.
        val data = mapOf("t" to System.currentTimeMillis().toString())
        val result = MadokaGameApiClient.requestGameApi(
            context, 
            "get_my_guild_detail", 
            false, 
            data
        )
        val response = JSONObject(result)
        if (response.optBoolean("success")) {
            guildDetail.value = response
            val guild = response.optJSONObject("guild")
            // If the response has no "guild" object, the id becomes 0, which is the same value
            // used when the player is not in a guild.
            onGuildIdChange(guild?.optInt("id") ?: 0)
        } else {
            onGuildIdChange(0)
            onClose()
            Toast.makeText(context, response.optString("message", "你已不在任何公会中"), Toast.LENGTH_SHORT).show()
            return
        }
    } catch (e: Exception) {
        Toast.makeText(context, "读取公会数据失败:网络错误", Toast.LENGTH_SHORT).show()
        // Returning here skips the feed request and leaves the guild id and the detail state as
        // they were.
        return
    }
    try {
        val result = MadokaGameApiClient.requestGameApi(
            context, 
            "get_guild_feed", 
            false
        )
        val response = JSONObject(result)
        if (response.optBoolean("success")) {
            guildFeeds.value = response.optJSONArray("feeds")
        }
    } catch (e: Exception) {
        // 隐藏网络错误
    }
}
