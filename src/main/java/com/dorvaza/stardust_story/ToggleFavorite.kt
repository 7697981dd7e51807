/*
 * Posts a favorite toggle for one work and writes the returned favorited flag and count back into
 * the caller's Compose states.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun toggleFavorite(context: Context, workId: String, favorited: MutableState<Boolean>, favCount: MutableState<Int>) {
    try {
        val r = ApiClient.post(context, mapOf("action" to "madoka_doujin_favorite", "work_id" to workId))
        val json = JSONObject(r)
        if (json.optBoolean("success")) {
            val data = json.optJSONObject("data")
            favorited.value = data?.optBoolean("favorited", favorited.value) ?: favorited.value
            favCount.value = data?.optInt("count", favCount.value) ?: favCount.value
        } else {
            // On failure the server's message is shown, or the fixed fallback text when none is
            // given, and both states stay unchanged.
            Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {}
}
