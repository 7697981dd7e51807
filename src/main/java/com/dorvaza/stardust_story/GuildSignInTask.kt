/*
 * The coroutine block of the club sign-in button: signs in to the club through ApiClient.doGuildSign,
 * toasts the server's message, and marks today as signed when the reply's success flag is true.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun guildSignInTask(context: Context, guildId: Int, hasSigned: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    try {
        val json = JSONObject(ApiClient.doGuildSign(context, guildId))
        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        if (json.optBoolean("success")) hasSigned.value = true
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
