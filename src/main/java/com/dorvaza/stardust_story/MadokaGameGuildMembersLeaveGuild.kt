/*
 * Asks the server to remove the current user from their guild, shows the reply in a toast and
 * calls onCloseGuild only on success.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal suspend fun leaveGuild(
    context: Context,
    onCloseGuild: () -> Unit
) {
    try {
        // Unlike the member actions, this request sends no parameters.
        val response = MadokaGameApiClient.requestGameApi(context, "leave_guild", true)
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            Toast.makeText(context, "✅ ${json.optString("message")}", Toast.LENGTH_SHORT).show()
            // The guild view is closed only after a confirmed success.
            onCloseGuild()
        } else {
            Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any exception keeps the guild open and shows the network error.
        Toast.makeText(context, "操作失败:网络错误", Toast.LENGTH_SHORT).show()
    }
}
