/*
 * Loads the first page of the user's notifications into the shared list; the loading flag is on
 * while the request runs, and a failed request keeps the old list.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun loadNotifications(
    scope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    notifications: MutableState<List<NotificationItem>>
) {
    scope.launch {
        isLoading.value = true
        try {
            val json = JSONObject(ApiClient.getNotifications(context, 1))
            if (json.optBoolean("success")) {
                val array = json.getJSONObject("data").getJSONArray("notifications")
                notifications.value = (0 until array.length()).map { i ->
                    val it = array.getJSONObject(i)
                    NotificationItem(
                        it.getInt("id"), it.optString("type"), it.optString("title"), it.optString("content"),
                        it.optInt("post_id"), it.optInt("comment_id"), it.optString("source_type").ifEmpty { null },
                        it.optString("time"), it.optBoolean("is_read"), it.optInt("sender_id")
                    )
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
        }
        isLoading.value = false
    }
}
