/*
 * Comment requests of the stage-note detail page: one page of a note's comments (loaded by
 * snDetailLoadComments), posting a comment or reply, a comment's like state and like toggle, and
 * reporting a user. Failed requests give an empty page, false or null; the toggle and the report
 * ignore theirs.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

object Api {
    class CommentPage(val list: List<SnMsg>, val total: Int, val totalPage: Int)
    class CommentLike(val liked: Boolean)

    // 拉取一页评论；还有下一页时 totalPage 比当前页多 1
    suspend fun getNoteCmts(context: Context, noteId: Int, page: Int): CommentPage {
        val list = mutableStateOf(emptyList<SnMsg>())
        val hasMore = mutableStateOf(false)
        val total = mutableIntStateOf(0)
        snDetailLoadComments(context, SnNote(noteId, "", "", "", "", "", 0, 0, "", false), mutableStateOf(false), hasMore, list,
            mutableStateOf(emptyMap()), total, mutableIntStateOf(page), page, true)
        return CommentPage(list.value.map { it.copy(nid = noteId) }, total.intValue, if (hasMore.value) page + 1 else page)
    }

    // 发表评论，parentId 为 0 时是主评论
    suspend fun publishCmt(context: Context, noteId: Int, content: String, parentId: Int): Boolean =
        post(context, "cl_stage_add_comment", "post_id" to noteId.toString(), "content" to content, "parent_id" to parentId.toString())?.optBoolean("success") ?: false

    suspend fun getCmtLike(context: Context, noteId: Int, commentId: Int): CommentLike? =
        post(context, "cl_stage_comment_liked", "post_id" to noteId.toString(), "comment_id" to commentId.toString())
            ?.takeIf { it.optBoolean("success") }?.let { CommentLike(it.optJSONObject("data")?.optBoolean("liked") == true) }

    suspend fun cmtLikeToggle(context: Context, noteId: Int, commentId: Int) {
        post(context, "cl_stage_comment_like", "post_id" to noteId.toString(), "comment_id" to commentId.toString())
    }

    suspend fun reportUserReason(context: Context, userId: Int, reason: String) {
        post(context, "report_user", "target_id" to userId.toString(), "reason" to reason)
    }

    private suspend fun post(context: Context, action: String, vararg params: Pair<String, String>): JSONObject? =
        try { JSONObject(ApiClient.post(context, mapOf("action" to action, *params))) } catch (e: Exception) { null }
}
