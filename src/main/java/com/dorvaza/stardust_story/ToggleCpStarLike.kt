/*
 * Sends a like toggle for cpId to the server and updates liked, likes and heat from the reply. On
 * a failed reply or a failed request, liked and likes are reset to oldLiked and oldLikes and the
 * server's message, or a network error, is shown.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

suspend fun toggleCpStarLike(
    context: Context,
    cpId: Int,
    oldLiked: Boolean,
    oldLikes: Int,
    liked: MutableState<Boolean>,
    likes: MutableState<Int>,
    heat: MutableState<Int>,
) {
    try {
        val response = ApiClient.post(
            context,
            mapOf(
                "action" to "madoka_cp_toggle_like",
                "cp_id" to cpId.toString()
            )
        )
        // A reply that isn't valid JSON throws, and the catch below resets liked and likes as a
        // refusal does.
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            val d = json.optJSONObject("data")
            // If data is missing, or a field is absent from it, the current value is kept.
            liked.value = d?.optBoolean("liked", liked.value) ?: liked.value
            likes.value = d?.optInt("like_count", likes.value) ?: likes.value
            heat.value = d?.optInt("heat", heat.value) ?: heat.value
        } else {
            // Only liked and likes are reset here, and heat keeps its value.
            liked.value = oldLiked
            likes.value = oldLikes
            // Falls back to the built-in text when the reply carries no message.
            Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        liked.value = oldLiked
        likes.value = oldLikes
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
