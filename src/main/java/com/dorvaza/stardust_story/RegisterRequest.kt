/*
 * Posts the registration form with action=register synchronously and returns the response body, or
 * empty text when there is none.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState
import okhttp3.FormBody
import okhttp3.Request

// 发起注册网络请求（阻塞型，需在 IO 线程调用）。
internal fun registerRequest(
    username: MutableState<String>,
    password: MutableState<String>,
    email: MutableState<String>,
    nickname: MutableState<String>,
    selectedGender: MutableState<String>,
    selectedCommunityId: MutableState<String>
): String {
    // Each MutableState is read once at call time, and the community field sends the selected id
    // string.
    val requestBody = FormBody.Builder()
        .add("action", "register")
        .add("username", username.value)
        .add("password", password.value)
        .add("email", email.value)
        .add("nickname", nickname.value)
        .add("gender", selectedGender.value)
        .add("community", selectedCommunityId.value)
        .build()
    val request = Request.Builder()
        .url(ApiClient.BASE_URL)
        .post(requestBody)
        .build()
    return ApiClient.client.newCall(request).execute().use { response ->
        response.body?.string() ?: ""
    }
}
