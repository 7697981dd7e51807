/*
 * Loads one page of my recent activity for a tab (a notification type, or "all") through
 * get_notifications: a refresh replaces the list, a later page is appended, and has_more says
 * whether the footer offers another page. The loading flag is cleared on every path.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun loadActivities(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    activities: MutableState<List<NotificationItem>>,
    tab: String,
    page: Int,
    isRefresh: Boolean
) {
    isLoading.value = true
    scope.launch {
        try {
            val json = JSONObject(ApiClient.getNotifications(context, page, tab))
            if (json.optBoolean("success")) {
                val data = json.getJSONObject("data")
                val array = data.getJSONArray("notifications")
                val list = (0 until array.length()).map { i ->
                    val it = array.getJSONObject(i)
                    NotificationItem(
                        it.getInt("id"), it.optString("type"), it.optString("title"), it.optString("content"),
                        it.optInt("post_id"), it.optInt("comment_id"), it.optString("source_type").ifEmpty { null },
                        it.optString("time"), it.optBoolean("is_read"), it.optInt("sender_id")
                    )
                }
                activities.value = if (isRefresh) list else activities.value + list
                hasMore.value = data.optBoolean("has_more")
            } else {
                Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
        } finally {
            isLoading.value = false
        }
    }
}
