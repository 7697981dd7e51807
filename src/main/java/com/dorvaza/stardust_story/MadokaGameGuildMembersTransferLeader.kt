/*
 * Asks the server to hand leadership to the target member, reports the outcome in a toast, and
 * calls onRefresh only when the reply reports success.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal suspend fun transferLeader(
    context: Context,
    targetId: Int,
    onRefresh: () -> Unit
) {
    try {
        val params = mapOf("target_user_id" to targetId.toString())
        val response = MadokaGameApiClient.requestGameApi(context, "transfer_leader", true, params)
        val json = JSONObject(response)
        // A missing or non-boolean "success" field takes the failure branch, so no refresh
        // happens.
        if (json.optBoolean("success")) {
            Toast.makeText(context, "✅ ${json.optString("message")}", Toast.LENGTH_SHORT).show()
            onRefresh()
        } else {
            // The fixed failure text stands in when the reply lacks a message.
            Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any exception, including invalid JSON, shows the network error text.
        Toast.makeText(context, "操作失败:网络错误", Toast.LENGTH_SHORT).show()
    }
}
