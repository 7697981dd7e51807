/*
 * Follows the login flow for registration. The form request runs on the IO dispatcher, and a JSON
 * reply with success true yields a token and user id that are persisted. The caller is then told
 * by toast and callback. Failures show the server message or a default.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 提交注册表单，处理响应。
internal suspend fun registerFormSubmit(
    context: Context,
    showToast: (String) -> Unit,
    onLoginSuccess: () -> Unit,
    username: MutableState<String>,
    password: MutableState<String>,
    email: MutableState<String>,
    nickname: MutableState<String>,
    selectedGender: MutableState<String>,
    selectedCommunityId: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        val body = withContext(Dispatchers.IO) {
            registerRequest(username, password, email, nickname, selectedGender, selectedCommunityId)
        }
        val json = JSONObject(body)
        if (json.optBoolean("success")) {
            val token = json.getJSONObject("data").getString("token")
            // The remember flag is forced to true here, and unlike login no username or password
            // is saved.
            ApiClient.saveToken(context, token, true)
            // 发布面板续写时按它拉取我的作品
            context.getSharedPreferences("stardust_prefs", Context.MODE_PRIVATE).edit().putInt("last_user_id", json.getJSONObject("data").optInt("user_id", -1)).apply()
            showToast("注册成功，欢迎加入星尘物语！")
            onLoginSuccess()
        } else {
            showToast(json.optString("message", "注册失败"))
        }
    } catch (e: Exception) {
        showToast("网络请求异常：" + e.message)
    } finally {
        // Clears loading on every path, including exceptions thrown while parsing.
        isLoading.value = false
    }
}
