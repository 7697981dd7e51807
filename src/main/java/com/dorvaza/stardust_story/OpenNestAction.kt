/*
 * Asks the server for the slug tied to a notification's post id. On a successful reply with a
 * non-empty slug, it calls `onOpenNest` with that slug and then `onDismiss`. A failed request or
 * an unparsable reply ends the call silently.
 */
package com.dorvaza.stardust_story

import android.content.Context
import org.json.JSONObject

class OpenNestAction(
    private val context: Context,
    private val item: NotificationItem,
    private val onOpenNest: (String) -> Unit,
    private val onDismiss: () -> Unit
) {
    suspend operator fun invoke() {
        var result: String
        try {
            result = ApiClient.post(context, mapOf("action" to "cl_char_of_message", "message_id" to item.postId.toString()), false)
        } catch (e: Exception) {
            return
        }
        try {
            val json = JSONObject(result)
            if (json.optBoolean("success")) {
                val slug = json.getJSONObject("data").optString("slug", "")
                // A missing or empty slug skips both callbacks.
                if (slug.isNotEmpty()) {
                    onOpenNest(slug)
                    onDismiss()
                }
            }
        } catch (_: Exception) {
        }
    }
}
