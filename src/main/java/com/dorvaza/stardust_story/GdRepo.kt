/*
 * Requests of the graduation-photo wishes (comments) for GdDetailSheet: one page of a photo's
 * wishes (read by the wall's loadComments; a failed page comes back empty), liking a wish and
 * posting one, through ApiClient with the app's stored context. Liking and posting throw when the
 * request fails or the server says no; message turns the error into the text to show, the
 * server's message or else the caller's fallback.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

internal object gdRepo {
    class CommentPage(val comments: List<GdComment>, val total: Int, val hasMore: Boolean)

    // 拉取一页祝福留言
    suspend fun loadComments(photoId: Int, page: Int): CommentPage {
        val list = mutableStateOf(emptyList<GdComment>())
        val total = mutableIntStateOf(0)
        val hasMore = mutableStateOf(false)
        loadComments(ApiClient.appContext, GdPhoto(photoId), mutableStateOf(false), hasMore, list, total, mutableIntStateOf(page), page, true)
        return CommentPage(list.value, total.intValue, hasMore.value)
    }

    suspend fun likeComment(commentId: Int) {
        request("cl_graduation_comment_like", "comment_id" to commentId.toString())
    }

    suspend fun comment(photoId: Int, content: String) {
        request("graduation_square_comment", "post_id" to photoId.toString(), "content" to content)
    }

    // 服务器拒绝时显示它的 message，其余错误显示调用方给的文字
    fun message(error: Throwable, fallback: String): String =
        (error as? IllegalStateException)?.message?.takeIf { it.isNotEmpty() } ?: fallback

    private suspend fun request(action: String, vararg params: Pair<String, String>): JSONObject {
        val json = JSONObject(ApiClient.post(ApiClient.appContext, mapOf("action" to action, *params)))
        if (!json.optBoolean("success")) error(json.optString("message"))
        return json
    }
}
