/*
 * Keeps one OkHttp WebSocket to the game server for the current user and carries game commands and
 * server pushes over it. connect resets state and calls startConnection, which opens the socket
 * and sends an auth message when it opens. The link counts as connected only after the server
 * answers auth_ok. Every outgoing command passes through sendRawMessage, which queues it in
 * pendingMessages while not connected; the queue is flushed in order on auth_ok. Incoming text is
 * re-emitted on incomingMessages, and the three flags decide whether a drop schedules a reconnect
 * three seconds later on the main looper.
 */
package com.dorvaza.stardust_story

import android.os.Handler
import android.os.Looper
import android.util.Log

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

object GameWebSocketManager {
    private const val TAG = "GameWebSocket"
    /**
     * Swaps only the scheme prefix, so an https base becomes wss and an http base becomes ws. It
     * is re-read on each use, so a changed server setting applies to the next connection.
     */
    private val WS_URL get() = ApiClient.SERVER?.replaceFirst("http", "ws") ?: "ws://game.example:2345"
    private var ws: WebSocket? = null
    private var currentUserId = 0
    private var isConnected = false
    private var isConnecting = false // 防止重复发起连接
    /**
     * Set by disconnect or a kicked message to stop the close and failure callbacks from
     * scheduling a reconnect. connect clears it.
     */
    private var isManualDisconnect = false
    private val pendingMessages = mutableListOf<String>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * tryEmit never suspends the socket thread; it returns false and drops the message once 64
     * messages wait for a slow collector. With no collector, messages are not kept.
     */
    private val _incomingMessages = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val incomingMessages: SharedFlow<String> = _incomingMessages

    fun connect(userId: Int) {
        // ✨ 同一用户已连接时在原连接上重新认证，让新打开的页面（如从大厅进入的游戏）也收到 auth_ok 与在线玩家
        // 正在连接中则忽略，等它的认证
        if (isConnected && currentUserId == userId) { ws?.send("{\"type\": \"auth\", \"user_id\": $userId}"); return }
        if (isConnecting && currentUserId == userId) return

        isManualDisconnect = false

        // ws is nulled right after close, so the old socket's later callbacks fail the webSocket
        // != ws check and leave the new connection's state alone.
        ws?.close(1000, "reconnect")
        ws = null
        isConnected = false
        isConnecting = false
        currentUserId = userId

        startConnection()
    }

    /**
     * pendingMessages is left as it is here.
     */
    fun disconnect() {
        isManualDisconnect = true
        isConnected = false
        isConnecting = false
        ws?.close(1000, "manual_exit")
        ws = null
    }

    private fun startConnection() {
        // A userId of 0 or below never opens a socket, so messages sent before a valid connect
        // only pile up in the queue.
        if (currentUserId <= 0 || isConnecting || isConnected) return

        isConnecting = true
        val request = Request.Builder().url(WS_URL).build()
        ws = MadokaGameApiClient.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // 握手完成，发送用户 ID 进行认证
                webSocket.send("{\"type\": \"auth\", \"user_id\": $currentUserId}")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    val type = json.optString("type")

                    if (type == "auth_ok") {
                        // 认证通过后才视为已连接
                        isConnected = true
                        isConnecting = false

                        // 将离线期间卡在队列里的操作，按顺序补发
                        synchronized(pendingMessages) {
                            // Flushing inside the lock makes a concurrent sendRawMessage wait, so
                            // its message lands after the queued ones.
                            for (msg in pendingMessages) { webSocket.send(msg) }
                            pendingMessages.clear()
                        }
                    } else if (type == "kicked") {
                        // 👇 收到踢人通知，设置手动断开标记，防止触发自动重连，然后自行关闭连接
                        isManualDisconnect = true
                        // The return below skips the general emit, so the kicked message is
                        // delivered exactly once.
                        _incomingMessages.tryEmit(text)   // 先让 Activity 有机会处理
                        webSocket.close(1000, "kicked")
                        ws = null
                        isConnected = false
                        isConnecting = false
                        return
                    }

                    _incomingMessages.tryEmit(text)
                } catch (e: Exception) {
                    // Text that is not JSON is only logged and never reaches collectors.
                    Log.e(TAG, "解析失败", e)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "❌ WebSocket 失败断开: ${t.message}", t)
                if (webSocket != ws) return // 已被新连接取代的旧连接，不动当前状态
                isConnected = false
                isConnecting = false
                ws = null
                // By the time this runs, startConnection returns at once if connect has already
                // started another socket.
                if (!isManualDisconnect) mainHandler.postDelayed({ startConnection() }, 3000)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "🔌 WebSocket 正常关闭: code=$code, reason=$reason")
                if (webSocket != ws) return
                isConnected = false
                isConnecting = false
                ws = null
                // A normal 1000 close never retries. A server close with 1001, for example,
                // retries after 3000 ms.
                if (!isManualDisconnect && code != 1000) mainHandler.postDelayed({ startConnection() }, 3000)
            }
        })
    }

    /**
     * Coordinates are spliced in as numbers, e.g. (3, 5) gives {"action": "move", "x": 3, "y": 5}.
     */
    fun sendMove(x: Int, y: Int) = sendRawMessage("""{"action": "move", "x": $x, "y": $y}""")
    fun sendChat(text: String, channel: String = "world", targetId: Int = 0) {
        try {
            val json = JSONObject()
            json.put("action", "chat")
            json.put("channel", channel)
            json.put("text", text)
            // For other channels, or a targetId of 0, target_id is left out.
            if (channel == "whisper" && targetId > 0) json.put("target_id", targetId)
            sendRawMessage(json.toString())
        } catch (e: Exception) { Log.e(TAG, "构建消息失败", e) }
    }
    fun sendStartDungeonBattle(dungeonId: Int) = sendRawMessage("""{"action": "start_dungeon_battle", "dungeon_id": $dungeonId}""")
    // 发送剧情战斗指令
    fun sendStartStoryBattle(battleConfig: JSONObject) {
        try {
            val json = JSONObject()
            json.put("action", "start_story_battle")
            json.put("battle_config", battleConfig)

            sendRawMessage(json.toString())
        } catch (e: Exception) {
            Log.e(TAG, "构建剧情战斗指令失败", e)
        }
    }
    /**
     * Optional fields are omitted when empty or not positive. For example, ("attack", "u1") sends
     * only action and target_uid.
     */
    fun sendBattleAction(action: String, targetUid: String = "", skillId: Int = 0, itemId: Int = 0) {
        try {
            val json = JSONObject()
            json.put("action", action)
            if (targetUid.isNotEmpty()) json.put("target_uid", targetUid)
            if (skillId > 0) json.put("skill_id", skillId)
            if (itemId > 0) json.put("item_id", itemId)
            sendRawMessage(json.toString())
        } catch (e: Exception) { Log.e(TAG, "构建战斗指令失败", e) }
    }
    fun sendFriendRequest(targetUserId: String) {
        try {
            val json = JSONObject()
            json.put("action", "friend_request")
            json.put("target_id", targetUserId)
            sendRawMessage(json.toString())
        } catch (e: Exception) { Log.e(TAG, "构建好友申请失败", e) }
    }

    fun sendPartyInvite(targetUserId: String) {
        try {
            val json = JSONObject()
            json.put("action", "party_invite")
            json.put("target_id", targetUserId)
            sendRawMessage(json.toString())
        } catch (e: Exception) { Log.e(TAG, "构建组队邀请失败", e) }
    }

    fun sendRequestResponse(type: String, targetUserId: String, accept: Boolean) {
        try {
            val json = JSONObject()
            json.put("action", "request_response")
            json.put("type", type)   // "friend" 或 "party"
            json.put("target_id", targetUserId)
            json.put("accept", accept)
            sendRawMessage(json.toString())
        } catch (e: Exception) { Log.e(TAG, "构建请求响应失败", e) }
    }
    fun sendPartyLeave() {
        try {
            val json = JSONObject()
            json.put("action", "party_leave")
            sendRawMessage(json.toString())
        } catch (e: Exception) {
            Log.e(TAG, "构建离开队伍失败", e)
        }
    }
    fun sendPartyFollowToggle() {
        try {
            val json = JSONObject()
            json.put("action", "party_follow_toggle")
            sendRawMessage(json.toString())
        } catch (e: Exception) {
            Log.e(TAG, "构建跟随切换失败", e)
        }
    }
    // 已连接时直接发送；未连接或发送失败时放入队列并尝试连接
    private fun sendRawMessage(jsonString: String) {
        if (isConnected && ws != null) {
            val success = ws!!.send(jsonString)
            Log.d(TAG, "📤 即时发送: $success")

            // OkHttp returns false when the socket is closing, closed or failed. ws is dropped
            // without closing, so that socket's later callbacks are ignored by the identity check.
            if (!success) {
                synchronized(pendingMessages) { pendingMessages.add(jsonString) }
                isConnected = false
                ws = null
                startConnection()
            }
        } else {
            Log.d(TAG, "⏳ 尚未连接，消息已放入队列等待发送")
            synchronized(pendingMessages) { pendingMessages.add(jsonString) }
            // While a connection is in progress, startConnection returns early, so repeated sends
            // only queue.
            startConnection()
        }
    }
}
