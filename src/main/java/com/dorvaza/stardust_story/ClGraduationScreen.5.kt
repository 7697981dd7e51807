/*
 * Drives a photo detail panel's likes and comments by reading and writing Compose state holders
 * that the caller owns and passes in. Small accessors wrap each holder's value. loadComments
 * fetches one page through ApiClient and either replaces the list or appends to it. The click
 * handlers change local state first, then post the change in a coroutine on the given scope.
 * isLoading and hasMore gate paging, and failed requests are silently ignored except when sending
 * a comment.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 详情面板状态读写辅助函数
private fun getFlag(s: MutableState<Boolean>) = s.value
private fun setFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getLikeCount(s: MutableIntState) = s.intValue
private fun getComments(s: MutableState<List<GdComment>>) = s.value
private fun getDraft(s: MutableState<String>) = s.value
private fun getTotal(s: MutableIntState) = s.intValue
internal fun getPage(s: MutableIntState) = s.intValue
internal fun getHasMore(s: MutableState<Boolean>) = s.value
internal fun setHasMore(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun isLoading(s: MutableState<Boolean>) = s.value
private fun setLoading(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getDraftText(s: MutableState<String>) = s.value

// 加载评论：refresh 为 true 时替换列表，否则追加到已有评论之后
private suspend fun loadComments(
    context: Context, photo: GdPhoto,
    isLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    comments: MutableState<List<GdComment>>, total: MutableIntState,
    currentPage: MutableIntState, page: Int, refresh: Boolean
) {
    // A refresh always proceeds, even while another load runs. An append returns early when a load
    // is in flight or hasMore is false, which keeps the same page from being added twice.
    if (!refresh && (isLoading(isLoading) || !getHasMore(hasMore))) return
    setLoading(isLoading, true)
    try {
        val resp = ApiClient.post(context, mapOf(
            "action" to "cl_graduation_comments",
            "post_id" to photo.id.toString(),
            "page" to page.toString()
        )) as String
        val json = JSONObject(resp)
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val arr = data.optJSONArray("comments")
            val list = mutableListOf<GdComment>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        GdComment(
                            id = obj.optInt("id"),
                            userId = obj.optInt("user_id"),
                            nickname = obj.optString("nickname", "旅人"),
                            avatar = obj.optString("avatar", ""),
                            content = obj.optString("content"),
                            time = obj.optString("time"),
                            likes = obj.optInt("like_count"),
                            liked = obj.optBoolean("is_liked")
                        )
                    )
                }
            }
            // Example: with 20 comments shown, loading page 2 with 20 more gives 40, while a
            // refresh of page 1 keeps only the 20 just fetched.
            setComments(comments, if (refresh) list else getComments(comments) + list)
            // A missing "total" keeps the previous count rather than resetting it to zero.
            setTotal(total, data.optInt("total", getTotal(total)))
            // An absent "has_more" is read as false, so further appends stop.
            setHasMore(hasMore, data.optBoolean("has_more", false))
            // currentPage changes only on a successful response, so a failed load leaves the page
            // and the list as they were.
            setPage(currentPage, page)
        }
    } catch (_: Exception) { } finally {
        // finally clears the flag even after network or JSON exceptions; without it, every later
        // append would be blocked.
        setLoading(isLoading, false)
    }
}

private fun onLikeClick(
    photo: GdPhoto, isLiked: MutableState<Boolean>, likeCount: MutableIntState,
    onLikeChanged: (Int, Boolean, Int) -> Unit, scope: CoroutineScope, context: Context
) {
    // Example: liked with 5 likes becomes unliked with 4. The caller gets the new values before
    // the request, and the server reply is ignored, so a failed request leaves the local state
    // flipped.
    val newLiked = !getFlag(isLiked)
    setFlag(isLiked, newLiked)
    setLikeCount(likeCount, getLikeCount(likeCount) + if (newLiked) 1 else -1)
    onLikeChanged(photo.id, getFlag(isLiked), getLikeCount(likeCount))
    scope.launch {
        try {
            ApiClient.post(context, mapOf(
                "action" to "graduation_square_like",
                "post_id" to photo.id.toString()
            ))
        } catch (_: Exception) { }
    }
}

private fun onCommentLikeClick(
    c: GdComment, comments: MutableState<List<GdComment>>, scope: CoroutineScope, context: Context
) {
    // The new values come from the tapped comment c, not from its current entry in the list. Only
    // the entry with the matching id is replaced, via copy.
    val newLiked = !c.liked
    val newLikes = c.likes + if (newLiked) 1 else -1
    setComments(comments, getComments(comments).map {
        if (it.id == c.id) it.copy(likes = newLikes, liked = newLiked) else it
    })
    scope.launch {
        try {
            ApiClient.post(context, mapOf(
                "action" to "cl_graduation_comment_like",
                "comment_id" to c.id.toString()
            ))
        } catch (_: Exception) { }
    }
}

private fun onSendClick(
    draftComment: MutableState<String>, scope: CoroutineScope, context: Context, photo: GdPhoto,
    onToast: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    comments: MutableState<List<GdComment>>,
    total: MutableIntState, currentPage: MutableIntState) {
    // Blank drafts send nothing. The text is trimmed and the field is cleared before the request,
    // so the draft is lost if posting fails.
    if (getDraft(draftComment).isBlank()) return
    val commentText = getDraft(draftComment).trim()
    setDraft(draftComment, "")
    scope.launch {
        try {
            val resp = ApiClient.post(context, mapOf(
                "action" to "graduation_square_comment",
                "post_id" to photo.id.toString(),
                "content" to commentText
            )) as String
            val json = JSONObject(resp)
            if (json.optBoolean("success")) {
                // On success, page 1 is reloaded as a refresh, so the new comment appears in
                // server order and paging starts over.
                loadComments(context, photo, isLoading, hasMore, comments, total, currentPage, 1, true)
            } else onToast(json.optString("message", "评论失败"))
        } catch (e: Exception) { onToast("网络错误") }
    }
}
