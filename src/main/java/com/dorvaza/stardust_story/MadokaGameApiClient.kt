/*
 * Client of the game server. Its OkHttp client keeps the game session in a PersistentCookieJar
 * once init has run (the game WebSocket and the tileset download use it too); loginWithToken trades
 * the app token for that session; requestGameApi posts an action and its data as a form to the game
 * API and returns the reply text as it came. A network failure returns a failure reply
 * (success false, message 网络异常) and, when notice is true, also shows a toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object MadokaGameApiClient {
    // 游戏接口地址，系统属性 stardust.server 设置时同样指向本机
    private val API_URL get() = (ApiClient.SERVER ?: "http://game.example") + "/game_api.php"

    // init 之前先用不带会话的客户端
    var client: OkHttpClient = ApiClient.client
        private set

    // 给客户端装上持久化的 Cookie，保存游戏会话
    fun init(context: Context) {
        client = ApiClient.client.newBuilder().cookieJar(PersistentCookieJar(context.applicationContext)).build()
    }

    // 用社区 token 换取游戏会话，并记下游戏里的 userId（大厅聊天连接时读取）
    suspend fun loginWithToken(context: Context, token: String): Boolean {
        val json = JSONObject(requestGameApi(context, "token_login", false, mapOf("token" to token)))
        if (json.optBoolean("success")) {
            context.getSharedPreferences("madoka_web_session", Context.MODE_PRIVATE).edit().putInt("userId", json.optInt("user_id")).apply()
        }
        return json.optBoolean("success")
    }

    // 以表单提交游戏操作，返回服务器原文；notice 为 true 时网络失败会弹出提示
    suspend fun requestGameApi(context: Context, action: String, notice: Boolean = true, data: Map<String, String> = emptyMap()): String {
        val form = FormBody.Builder().add("action", action)
        data.forEach { (key, value) -> form.add(key, value) }
        val request = Request.Builder().url(API_URL).post(form.build()).build()
        return try {
            withContext(Dispatchers.IO) { client.newCall(request).execute().use { it.body?.string() ?: "" } }
        } catch (e: IOException) {
            if (notice) Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show()
            """{"success":false,"message":"网络异常"}"""
        }
    }
}
