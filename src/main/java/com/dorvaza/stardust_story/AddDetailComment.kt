/*
 * Posts a comment or reply for a note and shows the server's message as a toast. On success it
 * reloads comments from page 1 so the new entry appears. A null parent makes a top-level comment,
 * sending 0 for both parent_id and reply_to_user_id.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun addDetailComment(
    context: Context,
    note: SnNote,
    text: String,
    parent: SnMsg?,
    cmtHasMore: MutableState<Boolean>,
    cmtLoading: MutableState<Boolean>,
    msgs: MutableState<List<SnMsg>>,
    subCounts: MutableState<Map<Int, Int>>,
    cmtTotal: MutableIntState,
    cmtPage: MutableIntState
) {
    try {
        val r = ApiClient.post(context, mapOf(
            "action" to "cl_stage_add_comment",
            "post_id" to note.id.toString(),
            "content" to text,
            "parent_id" to (parent?.id ?: 0).toString(),
            "reply_to_user_id" to (parent?.userId ?: 0).toString()
        ))
        val j = JSONObject(r)
        val toastMessage = j.optString("message", "评论成功")
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
        if (j.optBoolean("success")) {
            // Clearing cmtHasMore first stops DetailCommentCollector from requesting another page
            // while page 1 is being reloaded.
            cmtHasMore.value = false
            snDetailLoadComments(context, note, cmtLoading, cmtHasMore, msgs, subCounts, cmtTotal, cmtPage, 1, true)
        }
    } catch (e: Exception) {}
}
