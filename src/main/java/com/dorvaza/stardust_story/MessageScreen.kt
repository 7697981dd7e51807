/*
 * Shows the message tab, which is either a list of conversation summaries fetched through
 * ApiClient or a ChatScreen for one chosen conversation. Three remembered holders share the state:
 * the session list, a loading flag and the open session. Setting the open session swaps the whole
 * screen to ChatScreen, and going back clears it and reloads. loadData turns the JSON reply into
 * ChatSession rows, and a polling effect reruns it every five seconds while no chat is open.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MessageScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 存储会话列表数据
    val sessions = remember { mutableStateOf<List<ChatSession>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }

    // 当前打开的聊天会话
    val currentChatUser = remember { mutableStateOf<ChatSession?>(null) }

    // Each call starts a coroutine on the composition's scope, so it returns at once. With
    // showLoading false the spinner is left alone, which lets polling refresh the list without a
    // flash.
    fun loadData(showLoading: Boolean = true) {
        scope.launch {
            if (showLoading) isLoading.value = true
            try {
                val res = ApiClient.getConversations(context)
                val json = JSONObject(res)
                // A reply without success true keeps the previous list. A missing data object
                // makes getJSONObject throw, and the catch below handles it.
                if (json.optBoolean("success")) {
                    val data = json.getJSONObject("data")
                    val convArr = data.optJSONArray("conversations")
                    val list = mutableListOf<ChatSession>()
                    // A missing conversations array gives an empty list, so the empty-state text
                    // is shown.
                    if (convArr != null) {
                        for (i in 0 until convArr.length()) {
                            val obj = convArr.getJSONObject(i)
                            // The avatar is set to null when it is blank or the literal text
                            // "null", which org.json's optString returns for a JSON null.
                            list.add(ChatSession(
                                userId = obj.optInt("user_id"),
                                nickname = obj.optString("nickname"),
                                avatar = obj.optString("avatar").let { if (it.isBlank() || it == "null") null else it },
                                lastContent = obj.optString("last_content"),
                                lastTime = obj.optString("last_time"),
                                unreadCount = obj.optInt("unread_count")
                            ))
                        }
                    }
                    sessions.value = list
                }
            } catch (e: Exception) {
                // Network and parse errors are only printed, and the list on screen stays as it
                // was.
                e.printStackTrace()
            } finally {
                // This runs in finally, so a failed load still clears the spinner.
                if (showLoading) isLoading.value = false
            }
        }
    }

    // The first load runs once, with the spinner, when the screen enters composition.
    LaunchedEffect(Unit) {
        loadData()
    }

    // 5 秒自动信息流轮询（仅当前不在聊天页面时开启，不显示 Loading，无缝刷新）
    LaunchedEffect(currentChatUser.value) {
        // The effect is keyed on the open session, so opening a chat cancels this loop and closing
        // it starts the loop again. The first poll runs at once, so it overlaps the initial load
        // above.
        if (currentChatUser.value == null) {
            while(true) {
                loadData(showLoading = false)
                delay(5000)
            }
        }
    }

    // 如果打开了聊天对话，渲染对话详情界面
    if (currentChatUser.value != null) {
        val session = currentChatUser.value!!
        ChatScreen(
            targetUserId = session.userId,
            targetNickname = session.nickname,
            targetAvatar = session.avatar,
            onBack = {
                // 返回列表时清除状态并刷新
                currentChatUser.value = null
                loadData()
            }
        )
        // The early return stops the list from also composing beneath the open chat.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部标题
        Text(
            text = "消息",
            color = ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 16.dp)
        )

        if (isLoading.value) {
            // 加载中遮罩
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = purple)
            }
        } else if (sessions.value.isEmpty()) {
            // 空状态
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无聊天记录，快去社区找同好聊天吧~",
                    color = muted,
                    fontSize = 13.sp
                )
            }
        } else {
            // 会话列表
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A tap stores the session, and the next recomposition shows ChatScreen in place
                // of this list.
                items(sessions.value) { session ->
                    MessageSessionItem(
                        session = session,
                        onClick = { currentChatUser.value = session }
                    )
                }
            }
        }
    }
}
