/*
 * Loads the replies of one main comment a page at a time (get_post_comments with parent_id) into
 * the shared holders: a first page replaces the list, later pages are appended; the total and
 * hasMore follow the server. Two forms: one launched on a scope with an explicit page, one that
 * suspends and loads the page held in page while more remain and nothing is loading.
 * commentsFrom turns the server's comment array into Comment records.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

fun loadSubComments(
    scope: CoroutineScope,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    context: Context,
    postId: Int,
    sourceType: String,
    mainComment: Comment,
    totalSub: MutableIntState,
    subComments: MutableState<List<Comment>>,
    pageValue: Int,
    replace: Boolean,
) {
    scope.launch { fetchSubComments(context, postId, mainComment.id, pageValue, replace, hasMore, isLoading, totalSub, subComments) }
}

suspend fun loadSubComments(
    context: Context,
    postId: Int,
    sourceType: String,
    mainCommentId: Int,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    totalSub: MutableIntState,
    subComments: MutableState<List<Comment>>,
) {
    if (!hasMore.value || isLoading.value) return
    fetchSubComments(context, postId, mainCommentId, page.value, page.value == 1, hasMore, isLoading, totalSub, subComments)
}

private suspend fun fetchSubComments(
    context: Context,
    postId: Int,
    parentId: Int,
    pageValue: Int,
    replace: Boolean,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    totalSub: MutableIntState,
    subComments: MutableState<List<Comment>>,
) {
    isLoading.value = true
    try {
        val json = JSONObject(ApiClient.getSubComments(context, postId, parentId, pageValue))
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val list = commentsFrom(data.optJSONArray("comments"))
            subComments.value = if (replace) list else subComments.value + list
            totalSub.intValue = data.optInt("total", totalSub.intValue)
            hasMore.value = data.optBoolean("has_more")
        }
    } catch (_: Exception) {
    } finally {
        isLoading.value = false
    }
}

fun commentsFrom(arr: JSONArray?): List<Comment> = List(arr?.length() ?: 0) { i ->
    val obj = arr!!.getJSONObject(i)
    Comment(
        id = obj.optInt("id"),
        userId = obj.optInt("user_id"),
        author = obj.optString("author", "匿名星旅者"),
        avatar = obj.optString("avatar", ""),
        content = obj.optString("content", ""),
        time = obj.optString("time", ""),
        replyToName = obj.optString("reply_to", "").ifEmpty { null },
        subCount = obj.optInt("sub_count"),
    )
}
