/*
 * Accepts a guild application by sending accept "1" with its apply ID and toasts the server's
 * message either way. It calls onRefresh with two empty strings only on success. Request and parse
 * errors are swallowed without any feedback.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

suspend fun madokaGameGuildApplicationAccept(context: Context, applyId: Int, onRefresh: (String, String) -> Unit) {
    try {
        val result = MadokaGameApiClient.requestGameApi(context, "process_guild_application", true, mapOf("apply_id" to applyId.toString(), "accept" to "1"))
        try {
            val json = JSONObject(result)
            if (json.optBoolean("success")) {
                Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
                onRefresh("", "")
            } else {
                Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {}
    } catch (e: Exception) {}
}
