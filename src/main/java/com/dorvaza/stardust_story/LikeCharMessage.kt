/*
 * Sends a like for message m by its id, ignoring the reply and silently dropping any failure.
 */
package com.dorvaza.stardust_story

suspend fun likeCharMessage(context: android.content.Context, m: CcMsg) {
    try {
        ApiClient.post(context, mapOf(
            "action" to "cl_char_like_message",
            "message_id" to m.id.toString()
        ))
    } catch (_: Exception) {}
}
