/*
 * Claims the starlight reward for the current character's slug and shows the server's message in a
 * toast. On success it marks the reward claimed and closes the star dialog.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun claimStarlight(context: Context, currentChar: MutableState<String>, starClaimed: MutableState<Boolean>, showStarDialog: MutableState<Boolean>, claiming: MutableState<Boolean>) {
    try {
        val raw = ApiClient.post(context, mapOf("action" to "cl_claim_starlight", "slug" to currentChar.value))
        val json = JSONObject(raw)
        Toast.makeText(context, json.optString("message", "领取成功"), Toast.LENGTH_SHORT).show()
        // A refused claim leaves starClaimed and the dialog as they were.
        if (json.optBoolean("success")) { starClaimed.value = true; showStarDialog.value = false }
    } catch (e: Exception) { Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show() } finally {
        // Being in finally, claiming returns to false after success, refusal or an exception.
        claiming.value = false
    }
}
