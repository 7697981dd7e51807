/*
 * Runs the login request on the IO dispatcher and parses its JSON reply. On success it stores the
 * token, user id and credentials, then calls the success callback. Every outcome ends by clearing
 * the loading flag.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 提交登录表单：发起登录请求，处理成功/失败回调。
internal suspend fun loginFormSubmit(
    context: Context,
    showToast: (String) -> Unit,
    onLoginSuccess: () -> Unit,
    username: MutableState<String>,
    password: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    try {
        val body = withContext(Dispatchers.IO) {
            loginRequest(username, password)
        }
        // An empty or non-JSON body, or a success reply without data or token, throws and is
        // reported by the catch as a network error.
        val json = JSONObject(body)
        if (json.optBoolean("success")) {
            val token = json.getJSONObject("data").getString("token")
            // The token is saved with the user's rememberMe choice, while registration passes
            // true.
            ApiClient.saveToken(context, token, rememberMe.value)
            // 发布面板续写时按它拉取我的作品
            context.getSharedPreferences("stardust_prefs", Context.MODE_PRIVATE).edit().putInt("last_user_id", json.getJSONObject("data").optInt("user_id", -1)).apply()
            ApiClient.saveLoginInfo(context, username.value, password.value, rememberMe.value)
            showToast("登录成功！")
            onLoginSuccess()
        } else {
            showToast(json.optString("message", "登录失败"))
        }
    } catch (e: Exception) {
        showToast("网络请求异常：" + e.message)
    } finally {
        // The flag is cleared on success, failure and exception alike.
        isLoading.value = false
    }
}
