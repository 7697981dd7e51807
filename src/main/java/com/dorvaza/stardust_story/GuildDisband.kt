/*
 * Asks the game API to disband the current guild, passing the user's typed text as confirm_text.
 * The disband dialog and the guild view close only when the server reports success.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun disbandGuild(
    context: Context,
    inputText: String,
    onCloseGuild: () -> Unit,
    showDisband: MutableState<Boolean>
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "disband_guild", true, mapOf("confirm_text" to inputText))
        val result = JSONObject(response)
        if (result.optBoolean("success")) {
            Toast.makeText(context, "公会已解散", Toast.LENGTH_SHORT).show()
            showDisband.value = false
            onCloseGuild()
        } else {
            // On failure or an exception, showDisband stays true, so the dialog remains open.
            Toast.makeText(context, result.optString("message", "解散失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) { Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show() }
}
