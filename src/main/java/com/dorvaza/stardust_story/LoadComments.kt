/*
 * Loads one page of a club share's main comments (each with its replies nested) through
 * ApiClient.getGuildShareComments. Page 1 replaces the list and later pages are appended; the total
 * and whether more pages remain come from the reply. The loading flag is raised before the request
 * starts, so a scroll collector does not start a second load meanwhile.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun loadComments(
    scope: CoroutineScope,
    context: Context,
    shareId: Int,
    isLoading: MutableState<Boolean>,
    totalComments: MutableIntState,
    mainHasMore: MutableState<Boolean>,
    comments: MutableState<List<GuildComment>>,
    page: Int
) {
    isLoading.value = true
    scope.launch {
        try {
            val json = JSONObject(ApiClient.getGuildShareComments(context, shareId, 0, page))
            if (json.optBoolean("success")) {
                val data = json.getJSONObject("data")
                val arr = data.optJSONArray("comments")
                val list = (0 until (arr?.length() ?: 0)).map { guildComment(arr!!.getJSONObject(it)) }
                comments.value = if (page == 1) list else comments.value + list
                totalComments.intValue = data.optInt("total")
                mainHasMore.value = data.optBoolean("has_more")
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

private fun guildComment(o: JSONObject): GuildComment {
    val subs = o.optJSONArray("sub_comments")
    return GuildComment(
        o.optInt("id"), o.optString("nickname"), o.optString("avatar"), o.optString("content"), o.optString("time"),
        o.optString("reply_to").ifEmpty { null },
        (0 until (subs?.length() ?: 0)).map { guildComment(subs!!.getJSONObject(it)) },
        o.optInt("sub_count")
    )
}
