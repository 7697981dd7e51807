/*
 * The club chat room: loads the club's messages (get_guild_messages) and lists them with
 * GuildChatItem, own ones on the right. Text is sent from the input bar and a picked image is sent
 * alone through sendGuildMessage; after a send the messages are loaded again and the list scrolls
 * to the newest one.
 */
package com.dorvaza.stardust_story

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * All state is local. load replaces the whole message list, and send calls load after each
 * success, so a sent message appears only once that reload returns.
 */
@Composable
fun GuildChatScreen(guildId: Int, guildName: String, myAvatar: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Declared locally so that both the first LaunchedEffect and send can use the same scope,
    // context, guildId and listState.
    fun load() {
        scope.launch {
            try {
                val json = JSONObject(ApiClient.getGuildMessages(context, guildId))
                if (json.optBoolean("success")) {
                    val arr = json.getJSONObject("data").optJSONArray("messages")
                    // A missing messages array gives an empty list rather than an error.
                    messages.value = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
                    // Jumps without animation to the last message; with no messages there is
                    // nothing to scroll to.
                    if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1)
                } else Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any exception, including a reply that is not JSON, shows this toast and leaves
                // the current messages unchanged.
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Text and images go through the same call. The picker passes empty content with a file; the
    // send button passes the typed text with a null image.
    fun send(content: String, image: File?) {
        scope.launch {
            try {
                val json = JSONObject(sendGuildMessage(guildId, content, image, context))
                if (json.optBoolean("success")) {
                    // Only a text send clears the input, so a draft typed before sending an image
                    // is kept.
                    if (image == null) input.value = ""
                    // load launches its own coroutine, so this coroutine does not wait for the
                    // reload.
                    load()
                } else Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // The input is not cleared here, so the same text can be sent again.
                Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The picked content is copied into the cache under a name built from the current time in
    // milliseconds, giving each pick its own file. When the copy returns null, nothing is sent.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) copyUriToCache(context, uri, "guild_chat_${System.currentTimeMillis()}.jpg")?.let { send("", it) }
    }

    // Keyed on Unit, the first load runs once when the screen enters composition.
    LaunchedEffect(Unit) { load() }
    // The system back press calls onBack, the same as the arrow button.
    BackHandler(enabled = true) { onBack() }

    Column(Modifier.fillMaxSize().background(bgColor).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).clip(CircleShape).background(Color.White).bouncyClickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), ink)
            }
            Spacer(Modifier.width(12.dp))
            Text("$guildName · 聊天室", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives the list all the height left between the top bar and the input row.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp), state = listState,
            contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // GuildChatItem receives the whole messages state plus the index, not the single
            // message.
            items(messages.value.size) { i -> GuildChatItem(messages, myAvatar, i) }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Image, "发图", Modifier.size(26.dp).bouncyClickable { imagePicker.launch("image/*") }, purple)
            Spacer(Modifier.width(10.dp))
            BasicTextField(input.value, { input.value = it },
                Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(20.dp)).background(bgColor).padding(horizontal = 14.dp),
                textStyle = TextStyle(color = ink, fontSize = 13.sp), cursorBrush = SolidColor(violet),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the input is empty and sits under the
                        // real text.
                        if (input.value.isEmpty()) Text("聊点什么吧...", color = muted, fontSize = 13.sp)
                        inner()
                    }
                })
            Spacer(Modifier.width(10.dp))
            // Blank input, such as spaces only, is ignored. Otherwise the text is sent exactly as
            // typed, without trimming.
            Icon(Icons.AutoMirrored.Outlined.Send, "发送", Modifier.size(26.dp).bouncyClickable { if (input.value.isNotBlank()) send(input.value, null) }, purple)
        }
    }
}
