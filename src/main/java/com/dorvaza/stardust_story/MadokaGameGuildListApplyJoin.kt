/*
 * Sends a join request for the selected guild with the typed message, shows the server's reply as
 * a toast whether or not it succeeded, and calls onSuccess only when the reply reports success.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun applyJoinGuild(
    context: Context,
    onSuccess: () -> Unit,
    selectedGuildId: MutableState<Int?>,
    applyMsg: MutableState<String>
) {
    try {
        // A null selection is sent as the text "null", because toString is called on the nullable
        // value.
        val params = mapOf(
            "guild_id" to selectedGuildId.value.toString(),
            "message" to applyMsg.value
        )
        val response = MadokaGameApiClient.requestGameApi(context, "apply_join_guild", true, params)
        val json = JSONObject(response)
        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        // optBoolean gives false when "success" is missing or not a boolean.
        if (json.optBoolean("success")) {
            onSuccess()
        }
    } catch (e: Exception) {
        // Failures are ignored without notifying the user
    }
}
