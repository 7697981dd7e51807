/*
 * Stand-in for the game's server, not the real one: the game API (game_api.php) and the game
 * WebSocket. "token_login" trades an app token (a session of AppApiStandIn) for a game session
 * carried by a cookie; every other action needs that cookie and is answered by handleSignedIn,
 * where the game's actions go, with "success" a real boolean and the payload beside it. The RPG's
 * actions and its WebSocket (auth → auth_ok and the world's pushes) are in RpgStandIn, its guilds in
 * GuildGameStandIn; the hall's actions and its world chat in GameHallStandIn.
 */
package com.dorvaza.stardust_story.stubs

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import java.util.UUID

class GameStandIn(private val app: AppApiStandIn) {
    private val sessions = mutableMapOf<String, AppApiStandIn.User>()
    val rpg = RpgStandIn(app)
    val life = LifeStandIn(rpg)
    val hall = GameHallStandIn(rpg)

    /** Answers one game API call; a login adds its session cookie to [response]. */
    @Synchronized
    fun handle(call: ApiCall, cookie: String?, response: MockResponse): JSONObject {
        if (call.action == "token_login") {
            val user = call.token?.let { app.sessions[it] } ?: return fail("通行证无效，请重新登录")
            val session = UUID.randomUUID().toString().replace("-", "").also { sessions[it] = user }
            response.addHeader("Set-Cookie", "game_session=$session; Path=/")
            return JSONObject().put("success", true).put("user_id", user.id)
        }
        val session = cookie?.let { Regex("game_session=(\\w+)").find(it)?.groupValues?.get(1) }
        val user = sessions[session] ?: return fail("请先登录游戏")
        return handleSignedIn(call, user)
    }

    private fun handleSignedIn(call: ApiCall, user: AppApiStandIn.User): JSONObject = when (call.action) {
        else -> rpg.handle(call, user) ?: life.handle(call, user) ?: rpg.socket.guild.handle(call, user) ?: hall.handle(call, user) ?: fail("未知操作: ${call.action}")
    }

    fun webSocket(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            rpg.socket.onMessage(webSocket, text)
            hall.onSocketMessage(webSocket, text)
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = rpg.socket.onClosed(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = rpg.socket.onClosed(webSocket)
    })

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)
}
