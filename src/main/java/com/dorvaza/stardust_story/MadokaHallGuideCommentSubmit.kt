/*
 * Sends a guide comment or reply to the game API, then on success reloads the guide detail and
 * reports the outcome through onResult. submit is suspending, so it must run in a coroutine.
 */
package com.dorvaza.stardust_story

import org.json.JSONObject

internal class MadokaHallGuideCommentSubmit(
    private val guideId: Int,
    private val content: String,
    private val parentId: Int,
    private val replyTo: String,
    private val replyToId: Int,
    private val state: MadokaHallState,
    private val onResult: (success: Boolean, message: String) -> Unit,
) {
    suspend fun submit() {
        val params = mutableMapOf<String, String>(
            "guide_id" to guideId.toString(),
            "content" to content,
            "parent_id" to parentId.toString(),
        )
        // Reply fields are optional: a blank nickname or a non-positive comment id leaves them out
        // of the request.
        if (replyTo.isNotBlank()) params["reply_to_nickname"] = replyTo
        if (replyToId > 0) params["reply_to_comment_id"] = replyToId.toString()
        // This call sits outside the try, so anything it throws is not caught here.
        val resp = MadokaGameApiClient.requestGameApi(state.context, "create_guide_comment", true, params)
        try {
            val json = JSONObject(resp)
            if (json.optBoolean("success")) {
                // Reloads the detail at the state's current comment page before the success
                // callback runs.
                state.loadGuideDetail(guideId, state.currentCommentPage)
                onResult(true, "评论发表成功！")
            } else {
                onResult(false, json.optString("message", "评论失败"))
            }
        } catch (_: Exception) {
            onResult(false, "网络异常")
        }
    }
}
