/*
 * Builds a form-encoded POST with action=login and the current field values, executes it
 * synchronously, and returns the body text, or an empty string when there is none.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState
import okhttp3.FormBody
import okhttp3.Request

// 发起登录网络请求（阻塞型，需在 IO 线程调用）。
internal fun loginRequest(username: MutableState<String>, password: MutableState<String>): String {
    val requestBody = FormBody.Builder()
        .add("action", "login")
        .add("username", username.value)
        .add("password", password.value)
        .build()
    val request = Request.Builder()
        .url(ApiClient.BASE_URL)
        .post(requestBody)
        .build()
    return ApiClient.client.newCall(request).execute().use { response ->
        response.body?.string() ?: ""
    }
}
