/*
 * Sends the old and new passwords through ApiClient.changePassword and reads the reply as JSON. On
 * success it shows the message as a toast and closes the change-password view.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** 修改密码提交逻辑 */
suspend fun submitPasswordChange(
    context: Context,
    oldPwd: MutableState<String>,
    newPwd: MutableState<String>,
    showChangePwd: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    isSubmitting: MutableState<Boolean>
) {
    val resp = ApiClient.changePassword(context, oldPwd.value, newPwd.value)
    val json = JSONObject(resp)
    // optBoolean yields false when "success" is missing, so such a reply takes the error branch.
    if (json.optBoolean("success")) {
        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        showChangePwd.value = false
    } else {
        errorMsg.value = json.optString("message")
        isSubmitting.value = false
    }
}
