/*
 * The game's chat window over the map: the world, whisper and guild channels as tabs, each with
 * its unread count (unread counts only grow while the window is closed, and a channel's count is
 * cleared once it is shown). World and whisper lines come from the per-channel history that
 * MadokaGameEventCollector keeps, guild lines from the open guild's list; each is shown as a
 * MadokaGameChatMsg, one's own on the right. The input (MadokaGameChatInputDecoration for its
 * hint) sends through sendChat; a whisper goes to the player picked on the map.
 */
package com.dorvaza.stardust_story

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Each pair is a channel key and its tab label. The key is used to index chatHistory and
 * unreadCounts, is written into currentChannel, and is passed to sendChat. List order is the
 * left-to-right tab order.
 */
private val CHANNELS = listOf("world" to "世界", "whisper" to "私聊", "guild" to "公会")

/**
 * All shared state is hoisted to the caller. The panel itself writes currentChannel on tab clicks,
 * removes entries from unreadCounts, and reads whisperTargetId. Only the draft text is its own.
 */
@Composable
internal fun MadokaGameChatPanel(
    myUserId: Int,
    chatHistory: SnapshotStateMap<String, List<JSONObject>>,
    unreadCounts: SnapshotStateMap<String, Int>,
    guildChatMessages: SnapshotStateList<JSONObject>,
    currentChannel: MutableState<String>,
    whisperTargetId: MutableState<Int>,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Held with remember only, so the draft survives recomposition but is lost when the panel
    // leaves composition.
    val inputText = remember { mutableStateOf("") }
    // Built once per composition from the three state holders, and not rebuilt when their values
    // change.
    val decoration = remember { MadokaGameChatInputDecoration(inputText, currentChannel, whisperTargetId) }
    val scroll = rememberScrollState()
    // Rebuilt on every recomposition. The "guild" key reads guildChatMessages. Any other key looks
    // up chatHistory, and a missing key yields an empty list rather than null.
    val lines = (if (currentChannel.value == "guild") guildChatMessages else chatHistory[currentChannel.value].orEmpty()).map {
        // Missing fields get defaults: nickname becomes "未知玩家", text becomes "", user_id becomes 0
        // and system becomes false. So a message with no user_id counts as one's own only when
        // myUserId is 0.
        MadokaGameChatMsg(it.optString("nickname", "未知玩家"), it.optString("text"), it.optInt("user_id") == myUserId, it.optBoolean("system"))
    }
    // Keyed on the channel, so it runs when the panel opens and on each tab switch. Messages that
    // arrive while a tab is already shown do not re-run it. Removing the entry shows the same as
    // 0, because the tab row reads `?: 0`.
    LaunchedEffect(currentChannel.value) { unreadCounts.remove(currentChannel.value) }
    // Keyed on the line count, so it scrolls to the bottom when a line is added or a tab switch
    // changes the count. Switching between two channels with equal counts does not re-scroll.
    LaunchedEffect(lines.size) { scroll.animateScrollTo(scroll.maxValue) }

    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        Column(Modifier.fillMaxWidth().height(420.dp).background(Color(0xF01E1230), RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp)).clickable(enabled = false) {}.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CHANNELS.forEach { (key, label) ->
                    val unread = unreadCounts[key] ?: 0
                    // The count is appended only when positive, e.g. label 世界 with 3 unread shows
                    // "世界 3".
                    Text(
                        if (unread > 0) "$label $unread" else label, color = if (currentChannel.value == key) Color.White else Color(0x99FFFFFF), fontSize = 13.sp,
                        modifier = Modifier.padding(end = 6.dp).background(if (currentChannel.value == key) GamePink else Color(0x22FFFFFF), RoundedCornerShape(8.dp))
                            .clickable { currentChannel.value = key }.padding(12.dp, 5.dp)
                    )
                }
                Spacer(Modifier.weight(1f))
                Text("关闭", color = Color.White, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClose))
            }
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives the list whatever height of the 420dp sheet is left after the tab
            // row and the input row.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (lines.isEmpty()) Text("还没有消息", color = Color(0x66FFFFFF), fontSize = 12.sp)
                lines.forEach { m ->
                    Text(
                        if (m.isSystem) m.text else if (m.isSelf) m.text else "${m.name}：${m.text}",
                        color = if (m.isSystem) GameGold else Color.White, fontSize = 13.sp,
                        textAlign = if (m.isSelf) TextAlign.End else TextAlign.Start, fontWeight = if (m.isSystem) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    inputText.value, { inputText.value = it },
                    Modifier.weight(1f).background(Color(0x22FFFFFF), RoundedCornerShape(18.dp)).padding(12.dp, 9.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 13.sp), cursorBrush = SolidColor(GamePink), singleLine = true,
                    decorationBox = { inner -> decoration(inner) }
                )
                Spacer(Modifier.width(8.dp))
                Text("发送", color = Color.White, fontSize = 13.sp, modifier = Modifier.background(GamePink, RoundedCornerShape(16.dp)).clickable {
                    // Trimmed before checking, so whitespace-only input sends nothing and the
                    // field keeps what was typed.
                    val text = inputText.value.trim()
                    if (text.isEmpty()) return@clickable
                    // A whisper needs a positive target id. With 0 or a negative id a toast is
                    // shown and the draft is kept, so it can be sent once a player is picked.
                    if (currentChannel.value == "whisper" && whisperTargetId.value <= 0) {
                        Toast.makeText(context, "请先在地图上点选私聊对象", Toast.LENGTH_SHORT).show()
                        return@clickable
                    }
                    // whisperTargetId is passed for every channel, not only for whispers.
                    GameWebSocketManager.sendChat(text, currentChannel.value, whisperTargetId.value)
                    // Cleared as soon as sendChat returns. Nothing is appended locally, so the
                    // list shows only what the shared history and guild list hold.
                    inputText.value = ""
                }.padding(14.dp, 8.dp))
            }
        }
    }
}
