/*
 * Posts a reply under a comment and, only when the server's JSON reports success, clears the reply
 * composer state and reloads the first page of sub-comments. The Compose state holders passed in
 * are written directly, so the caller's UI recomposes from them. loadSubComments receives the same
 * hasMore, isLoading, totalSub and subComments holders.
 */
package com.dorvaza.stardust_story

import android.widget.Toast

internal suspend fun submitSubComment(
    context: android.content.Context,
    postId: Int,
    content: String,
    pId: Int,
    sourceType: String,
    onCommentAdded: () -> Unit,
    inputText: androidx.compose.runtime.MutableState<String>,
    replyTarget: androidx.compose.runtime.MutableState<Comment?>,
    showEmojiPanel: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableState<Int>,
    scope: kotlinx.coroutines.CoroutineScope,
    hasMore: androidx.compose.runtime.MutableState<Boolean>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    mainComment: Comment,
    totalSub: androidx.compose.runtime.MutableIntState,
    subComments: androidx.compose.runtime.MutableState<List<Comment>>
) {
    val result = ApiClient.addPostComment(context, postId, content, pId, sourceType)
    // An empty response leaves every state unchanged; a non-empty body that is not valid JSON
    // makes the JSONObject constructor throw out of this suspend function.
    if (result.isNotEmpty()) {
        val json = org.json.JSONObject(result)
        if (json.optBoolean("success", false)) {
            Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show()
            inputText.value = ""
            replyTarget.value = null
            showEmojiPanel.value = false
            // Page is set to 1 to match the page-1 reload requested just below.
            page.value = 1
            loadSubComments(scope, hasMore, isLoading, context, postId,
                sourceType, mainComment, totalSub, subComments, 1, true
            )
            onCommentAdded()
        }
    }
}
