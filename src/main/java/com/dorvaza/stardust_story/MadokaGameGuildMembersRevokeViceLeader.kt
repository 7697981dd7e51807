/*
 * Asks the server to take the vice leader role away from the target member, reports the outcome in
 * a toast, and calls onRefresh only on success.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal suspend fun revokeViceLeader(
    context: Context,
    targetId: Int,
    onRefresh: () -> Unit
) {
    try {
        val params = mapOf("target_user_id" to targetId.toString())
        val response = MadokaGameApiClient.requestGameApi(context, "revoke_vice_leader", true, params)
        val json = JSONObject(response)
        // A missing or non-boolean "success" field counts as failure.
        if (json.optBoolean("success")) {
            Toast.makeText(context, "✅ ${json.optString("message")}", Toast.LENGTH_SHORT).show()
            onRefresh()
        } else {
            // If the reply has no message, the fixed failure text is shown.
            Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any exception, including unparsable JSON, shows the network error text.
        Toast.makeText(context, "操作失败:网络错误", Toast.LENGTH_SHORT).show()
    }
}
