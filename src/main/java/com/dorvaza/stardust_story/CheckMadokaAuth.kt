/*
 * Checks the signed-in user's community through a stats request. For members of "madoka", it logs
 * into the game API with the stored token, connects the game websocket with the user id and opens
 * the game hall. Every failure path shows a Toast instead, and isCheckingAuth is cleared at the
 * end whatever happens.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * 校验当前用户是否属于 madoka 社区，通过后登录游戏服务并连接对战大厅
 */
internal suspend fun checkMadokaAuth(context: Context, showGameHall: MutableState<Boolean>, isCheckingAuth: MutableState<Boolean>) {
    try {
        val meRes = ApiClient.getMeStats(context)
        val meJson = JSONObject(meRes)
        if (meJson.optBoolean("success")) {
            val userObj = meJson.getJSONObject("data").getJSONObject("user")
            val community = userObj.optString("community", "")
            if (community == "madoka") {
                val token = ApiClient.getToken(context)
                // The game client is initialized before the token login uses it.
                MadokaGameApiClient.init(context)
                val loginRes = MadokaGameApiClient.loginWithToken(context, token)
                if (loginRes) {
                    // A missing id falls back to 0, which is still passed to connect.
                    val uid = userObj.optInt("id", 0)
                    GameWebSocketManager.connect(uid)
                    showGameHall.value = true
                } else {
                    Toast.makeText(context, "获取游戏通行证失败，请稍后再试", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "星尘契约✨：只有身处见泷原的魔法少女才能踏入这片战线。", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(context, meJson.optString("message", "获取身份失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常，无法验证身份: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        isCheckingAuth.value = false
    }
}
