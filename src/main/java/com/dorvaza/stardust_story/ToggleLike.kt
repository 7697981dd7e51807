/*
 * Posts a like toggle for one work and copies the returned like state and count into the given
 * Compose states.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun toggleLike(context: Context, workId: String, liked: MutableState<Boolean>, likes: MutableState<Int>) {
    try {
        val r = ApiClient.post(context, mapOf("action" to "madoka_doujin_like", "work_id" to workId))
        val json = JSONObject(r)
        if (json.optBoolean("success")) {
            val data = json.optJSONObject("data")
            // A missing data object or key keeps the current value, so a success reply without
            // data leaves both states unchanged.
            liked.value = data?.optBoolean("liked", liked.value) ?: liked.value
            likes.value = data?.optInt("count", likes.value) ?: likes.value
        } else {
            Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {}
}
