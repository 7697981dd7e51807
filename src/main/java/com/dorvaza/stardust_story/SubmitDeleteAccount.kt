/*
 * Sends the typed password to ApiClient.deleteAccount. On a success reply it shows a toast, clears
 * the stored token and calls onLogout. Otherwise it shows the server message and resets
 * isSubmitting, which stays set on success.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitDeleteAccount(
    context: Context,
    onLogout: () -> Unit,
    pwd: MutableState<String>,
    errorMsg: MutableState<String?>,
    isSubmitting: MutableState<Boolean>
) {
    val response = ApiClient.deleteAccount(context, pwd.value)
    val json = JSONObject(response)
    if (json.optBoolean("success")) {
        Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
        ApiClient.clearToken(context)
        onLogout()
    } else {
        errorMsg.value = json.optString("message")
        isSubmitting.value = false
    }
}
