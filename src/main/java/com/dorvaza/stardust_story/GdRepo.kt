/*
 * Requests of the graduation-photo wishes (comments) for GdDetailSheet: one page of a photo's
 * wishes, liking a wish and posting one, through ApiClient with the app's stored context. Each call
 * throws when the request fails or the server says no; message turns the error into the text to
 * show, the server's message or else the caller's fallback.
 */
package com.dorvaza.stardust_story

import org.json.JSONArray
import org.json.JSONObject

internal object gdRepo {
    class CommentPage(val comments: List<GdComment>, val total: Int, val hasMore: Boolean)

    // 拉取一页祝福留言
    suspend fun loadComments(photoId: Int, page: Int): CommentPage {
        val data = request("cl_graduation_comments", "post_id" to photoId.toString(), "page" to page.toString()).getJSONObject("data")
        val arr = data.optJSONArray("comments") ?: JSONArray()
        val list = (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            GdComment(obj.optInt("id"), obj.optInt("user_id"), obj.optString("nickname", "旅人"), obj.optString("avatar", ""),
                obj.optString("content"), obj.optString("time"), obj.optInt("like_count"), obj.optBoolean("is_liked"))
        }
        return CommentPage(list, data.optInt("total"), data.optBoolean("has_more", false))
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
