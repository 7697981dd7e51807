/*
 * Posts a visitor message for a character to the server and shows the server's reply as a toast.
 * On success it reloads the message list from the first page, which updates the shared loading,
 * paging, total and message states.
 */
package com.dorvaza.stardust_story

import android.widget.Toast
import org.json.JSONObject

suspend fun sendCharMessage(
    context: android.content.Context,
    charId: String,
    text: String,
    msgLoading: androidx.compose.runtime.MutableState<Boolean>,
    msgHasMore: androidx.compose.runtime.MutableState<Boolean>,
    messages: androidx.compose.runtime.MutableState<List<CcMsg>>,
    msgTotal: androidx.compose.runtime.MutableIntState,
    msgPage: androidx.compose.runtime.MutableIntState,
) {
    try {
        val result = ApiClient.post(context, mapOf(
            "action" to "cl_char_add_message",
            "char_id" to charId,
            "content" to text
        ))
        val resObj = JSONObject(result)
        // When the reply has no "message" field, the fixed default text is shown instead.
        Toast.makeText(context, resObj.optString("message", "留言成功"), Toast.LENGTH_SHORT).show()
        if (resObj.optBoolean("success")) {
            // Restarting at page 1 with refresh set puts the new message into view.
            loadMessages(context, charId, msgLoading, msgHasMore, messages, msgTotal, msgPage, page = 1, refresh = true)
        }
    } catch (_: Exception) {
        // A failed request or malformed JSON both end here and leave the
        // message states untouched.
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
