/*
 * Asks the server to remove the target member from the guild, then shows the reply in a toast and
 * calls onRefresh only when the reply reports success.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal suspend fun kickMember(
    context: Context,
    targetId: Int,
    onRefresh: () -> Unit
) {
    try {
        // The member id is sent as decimal text under target_user_id.
        val params = mapOf("target_user_id" to targetId.toString())
        val response = MadokaGameApiClient.requestGameApi(context, "kick_member", true, params)
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            Toast.makeText(context, "✅ ${json.optString("message")}", Toast.LENGTH_SHORT).show()
            onRefresh()
        } else {
            // The fixed text is shown only when the reply has no message field.
            Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // A request failure and a parse failure give the same toast.
        Toast.makeText(context, "操作失败:网络错误", Toast.LENGTH_SHORT).show()
    }
}
