/*
 * Sends the email change through ApiClient and reads the JSON reply: on success it shows a toast
 * with the server message and hides the email form, otherwise it shows the message as the error
 * and clears isSubmitting so the user can retry.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun submitEmailChange(
    context: Context,
    email: MutableState<String>,
    showChangeEmail: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    isSubmitting: MutableState<Boolean>
) {
    val res = ApiClient.changeEmail(context, email.value)
    val json = JSONObject(res)
    // optBoolean yields false when the key is missing, so a reply without "success" takes the
    // error branch.
    if (json.optBoolean("success")) {
        Toast.makeText(
            context,
            json.optString("message"),
            Toast.LENGTH_SHORT
        ).show()
        showChangeEmail.value = false
    } else {
        errorMsg.value = json.optString("message")
        isSubmitting.value = false
    }
}
