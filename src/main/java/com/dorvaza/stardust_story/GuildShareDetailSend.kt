/*
 * Sends the typed comment on a club share (a reply when a comment is targeted) through
 * ApiClient.addGuildShareComment. On success the input and reply target are cleared and the first
 * page of comments is loaded again; otherwise the server's message is shown. The sending flag is
 * cleared on every path.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun guildShareDetailSend(
    context: Context,
    shareId: Int,
    inputText: MutableState<String>,
    replyTarget: MutableState<GuildComment?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    totalComments: MutableIntState,
    mainHasMore: MutableState<Boolean>,
    comments: MutableState<List<GuildComment>>,
    isSending: MutableState<Boolean>
) {
    try {
        val json = JSONObject(ApiClient.addGuildShareComment(context, shareId, inputText.value, replyTarget.value?.id))
        if (json.optBoolean("success")) {
            inputText.value = ""
            replyTarget.value = null
            loadComments(scope, context, shareId, isLoading, totalComments, mainHasMore, comments, 1)
        } else {
            Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        isSending.value = false
    }
}
