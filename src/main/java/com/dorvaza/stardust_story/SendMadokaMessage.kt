/*
 * Sends a chat message to a character through ApiClient.post. On success it clears the input,
 * closes the emoji panel, adds 0.2 to heat and one to the message count, then reloads messages
 * from page 1. isSending is reset to false on every way out: a server rejection, a normal finish,
 * or a thrown exception, which the empty catch swallows.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import org.json.JSONObject

suspend fun sendMadokaMessage(
    context: Context,
    charId: Int,
    text: String,
    input: androidx.compose.runtime.MutableState<String>,
    showEmoji: androidx.compose.runtime.MutableState<Boolean>,
    heat: androidx.compose.runtime.MutableState<Double>,
    msgCount: androidx.compose.runtime.MutableState<Int>,
    isLoadingMessages: androidx.compose.runtime.MutableState<Boolean>,
    hasMoreMessages: androidx.compose.runtime.MutableState<Boolean>,
    messages: androidx.compose.runtime.MutableState<List<MadokaCharMessage>>,
    msgPage: androidx.compose.runtime.MutableState<Int>,
    isSending: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val res = ApiClient.post(context, mapOf("action" to "madoka_add_message", "character_id" to charId.toString(), "content" to text))
        val json = JSONObject(res)
        // If success is false or missing, a toast shows the server's message or the fallback text,
        // and the function returns before touching any other state.
        if (!json.optBoolean("success")) { Toast.makeText(context, json.optString("message", "发送失败"), Toast.LENGTH_SHORT).show(); isSending.value = false; return }
        input.value = ""
        showEmoji.value = false
        heat.value = heat.value + 0.2
        msgCount.value = msgCount.value + 1
        loadMessages(context, charId, isLoadingMessages, hasMoreMessages, messages, msgPage, 1, true)
    } catch (_: Exception) {}
    isSending.value = false
}
