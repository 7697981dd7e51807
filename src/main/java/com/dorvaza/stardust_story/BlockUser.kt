/*
 * Toggles a block on a user through the API and shows the server's message in a toast, with a
 * fixed fallback text when the message is absent.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal suspend fun blockUser(
    context: Context,
    userId: Int,
    onDismiss: () -> Unit,
    onBlocked: () -> Unit
) {
    try {
        val result = ApiClient.toggleBlock(context, userId)
        val json = JSONObject(result)
        if (json.optBoolean("success", false)) {
            Toast.makeText(context, json.optString("message", "已拉黑"), Toast.LENGTH_SHORT).show()
            // onDismiss runs before onBlocked, and neither runs without a true success flag.
            onDismiss()
            onBlocked()
        } else {
            Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {}
}
