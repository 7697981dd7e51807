/*
 * Shows a one-to-one chat with another user: it loads the message history, polls for new messages
 * every five seconds, and sends text or a picked image. All screen state lives in remembered
 * MutableState holders that ChatScreen creates. It passes those holders to the top-level
 * loadMessages and sendMsg helpers, which write the results back into them. Emoji categories are
 * fetched once and flattened into a single key-to-URL map that the message rows receive. Tapping
 * an image can set previewImageUrl, which opens a full-size preview popup.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil.compose.AsyncImage
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ChatScreen(
    targetUserId: Int,
    targetNickname: String,
    targetAvatar: String?,
    onBack: () -> Unit
) {
    // Every state holder below is remembered, so it keeps its value across recompositions but is
    // lost when ChatScreen leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val inputText = remember { mutableStateOf("") }
    // Starts true so the spinner shows until the first loadMessages call finishes. Nothing shown
    // here sets it back to true, so later reloads happen without a spinner.
    val isLoading = remember { mutableStateOf(true) }
    val showEmojiPanel = remember { mutableStateOf(false) }
    val emojiCategories = remember { mutableStateOf<List<EmojiCategory>>(emptyList()) }
    // Index into emojiCategories for the tab that is open in the emoji panel; reads of it go
    // through getOrNull.
    val selectedCategory = remember { mutableIntStateOf(0) }
    // A non-null value opens the preview Popup, and null closes it. ChatMessageItemContent receives the
    // holder itself, so any write it makes reaches the Popup.
    val previewImageUrl = remember { mutableStateOf<String?>(null) }

    // The screen size in dp is read only to cap the preview image size.
    val configuration = LocalConfiguration.current
    val screenW = configuration.screenWidthDp.dp
    val screenH = configuration.screenHeightDp.dp

    // 拦截物理返回键
    BackHandler(enabled = true) { onBack() }

    // 从相册选图（限制 5MB）
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The size check runs before any copying. If openAssetFileDescriptor returns null, the
            // size counts as 0 and the image is accepted.
            try {
                val afd = context.contentResolver.openAssetFileDescriptor(uri, "r")
                val size = afd?.use { it.length } ?: 0L
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so a file of 5,242,881 bytes is
                // rejected and nothing is sent.
                if (size > 5 * 1024 * 1024) {
                    Toast.makeText(context, "图片不能超过 5MB 哦", Toast.LENGTH_SHORT).show()
                    return@rememberLauncherForActivityResult
                }
                // The cache file name carries the current time in milliseconds so that repeated
                // picks do not overwrite each other. The .jpg extension is fixed whatever the real
                // format is.
                val tempFile = File(context.cacheDir, "chat_upload_${System.currentTimeMillis()}.jpg")
                FileOutputStream(tempFile).use { outputStream ->
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        input.copyTo(outputStream)
                    }
                }
                // The text argument is empty, so the image goes out alone, and the text in the input
                // box stays.
                sendMsg(scope, context, targetUserId, inputText, showEmojiPanel, messages, isLoading, "", tempFile)
            } catch (e: Exception) {
                // This catches failures while opening or copying the picked file. Send failures
                // are reported inside sendMsg, because it runs in a launched coroutine.
                Toast.makeText(context, "图片处理失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 首次加载消息并获取表情包
    LaunchedEffect(Unit) {
        // loadMessages only launches a coroutine and returns at once, so the emoji fetch below
        // runs alongside the history load.
        loadMessages(scope, context, targetUserId, messages, isLoading)

        // 获取表情
        val emojiStr = ApiClient.getEmojis(context)
        // An empty response skips parsing, and emojiCategories stays empty, which keeps the emoji
        // panel hidden.
        if (emojiStr.isNotEmpty()) {
            try {
                // The whole list is assigned in one step, so the panel never sees a partly parsed
                // set of categories.
                emojiCategories.value = emojiCategoriesOf(emojiStr)
            } catch (e: Exception) {}
        }
    }

    // 轮询加载消息
    LaunchedEffect(targetUserId) {
        // The first poll waits five seconds because the first effect has already loaded the
        // history. The effect is keyed on targetUserId, so a different user restarts the loop.
        while (true) {
            delay(5000)
            try {
                val resultStr = ApiClient.getMessages(context, targetUserId)
                val resultJson = JSONObject(resultStr)
                // Unlike loadMessages, an unsuccessful response here is ignored silently, so a
                // failing poll shows no toast.
                if (resultJson.optBoolean("success")) {
                    val arr = resultJson.getJSONObject("data").optJSONArray("messages")
                    val newMessages = mutableListOf<ChatMessage>()
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            newMessages.add(ChatMessage(obj.optInt("id"), obj.optInt("sender_id"), obj.optBoolean("is_me"), obj.optString("content"), obj.optString("time")))
                        }
                    }
                    // List equality compares the elements pairwise with their equals. The state is
                    // written only when something changed, which avoids needless recomposition
                    // when polls return the same messages.
                    if (newMessages != messages.value) {
                        messages.value = newMessages
                    }
                }
            } catch (e: Exception) {}
        }
    }

    // 滚动到最新消息
    LaunchedEffect(messages.value.size, isLoading.value) {
        // This runs when the message count changes or loading finishes. With 8 messages it scrolls
        // to index 7; with none it does nothing.
        if (!isLoading.value && messages.value.isNotEmpty()) {
            // Any exception thrown by the scroll animation is swallowed, so a failed scroll is
            // simply skipped.
            try { listState.animateScrollToItem(messages.value.size - 1) } catch (e: Exception) {}
        }
    }

    // 构建扁平化表情映射
    val emojiMap = remember(emojiCategories.value) {
        // Every category's items are merged into one lookup. If two categories share a key, the
        // later category's URL wins because putAll overwrites.
        val map = mutableMapOf<String, String>()
        // The map is rebuilt only when a new categories list is assigned, since the remember call
        // is keyed on it.
        emojiCategories.value.forEach { map.putAll(it.items) }
        map
    }

    // ==================== 原图预览弹窗 ====================
    val previewUrl = previewImageUrl.value
    // previewUrl is a local copy, so the popup content keeps using one non-null URL during this
    // composition.
    if (previewUrl != null) {
        Popup(
            alignment = Alignment.Center,
            onDismissRequest = { previewImageUrl.value = null },
            properties = PopupProperties(focusable = true)
        ) {
            // Passing indication = null to clickable removes the ripple, so tapping anywhere on
            // the preview just closes it.
            val iSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .shadow(
                        elevation = 20.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = Color.Black.copy(alpha = 0.25f),
                        spotColor = Color.Black.copy(alpha = 0.35f)
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .clickable(
                        interactionSource = iSource,
                        indication = null,
                        onClick = { previewImageUrl.value = null }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The image is capped at 90% of the screen width and 80% of its height; on a 400
                // by 800 dp screen that is 360 by 640 dp. ContentScale.Fit keeps the aspect ratio
                // inside those bounds.
                AsyncImage(
                    model = previewUrl,
                    contentDescription = "原图",
                    modifier = Modifier
                        .widthIn(max = screenW * 0.9f)
                        .heightIn(max = screenH * 0.8f),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }

    // ==================== 主界面 ====================
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        // --- 顶部标题栏 ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The top-bar back arrow and the system back key both call onBack.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = ink)
            }
            Spacer(modifier = Modifier.width(12.dp))
            SmartAvatar(
                url = targetAvatar,
                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)),
                fallbackBrush = Brush.linearGradient(listOf(pinkLight, purple)),
                fontSize = 16
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = targetNickname, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }

        // --- 消息列表 ---
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Exactly one of three views is shown: a spinner while loading, a hint when there are
            // no messages, or the message list.
            if (isLoading.value) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = purple)
            } else if (messages.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "还没有聊天记录，打个招呼吧～", color = muted, fontSize = 13.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Snapshotting the list means the item count and each item's lookup both come
                    // from the same list.
                    val messageList = messages.value
                    // 直接将 previewImageUrl 状态传进去
                    items(messageList.size) { index ->
                        ChatMessageItemContent(messageList, targetAvatar, emojiMap, previewImageUrl)(this, index)
                    }
                }
            }
        }

        Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
            // --- 表情面板 ---
            if (showEmojiPanel.value && emojiCategories.value.isNotEmpty()) {
                // The panel needs both the toggle and at least one loaded category. It has a fixed
                // height of 220 dp, with the grid taking the space above the tab row.
                Column(modifier = Modifier.fillMaxWidth().height(220.dp).background(Color(0xFFF9F7FE))) {
                    // getOrNull returns null rather than throwing when the index is past the end
                    // of the list, and the grid is then left empty.
                    val currentCategory = emojiCategories.value.getOrNull(selectedCategory.intValue)
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(6),
                        modifier = Modifier.weight(1f).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (currentCategory != null) {
                            // The entries follow the map's insertion order, which is the order in
                            // which the JSON keys were read, so grid positions stay stable between
                            // recompositions.
                            val entries = currentCategory.items.entries.toList()
                            items(entries.size) { index ->
                                EmojiGridItem(entries, inputText)(this, index)
                            }
                        }
                    }
                    // 标签栏
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().background(Color.White).padding(6.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each tab receives the shared selectedCategory holder, the same one the
                        // grid above reads.
                        items(emojiCategories.value.size) { index ->
                            with(EmojiCategoryItem(emojiCategories, selectedCategory)) { Item(index) }
                        }
                    }
                }
            }

            // --- 底部输入框 ---
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(38.dp).clip(CircleShape).background(Color(0xFFF5F2FB)).clickable { imageLauncher.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Outlined.Add, "发图", modifier = Modifier.size(20.dp), tint = ink2) }
                Spacer(modifier = Modifier.width(8.dp))
                BasicTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it },
                    modifier = Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(21.dp)).background(bgColor).padding(horizontal = 16.dp),
                    textStyle = TextStyle(color = ink, fontSize = 13.sp),
                    cursorBrush = SolidColor(violet),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder hint appears only while the input is empty.
                            if (inputText.value.isEmpty()) Text(text = "发消息...", color = Color(0xFFBEB4CC), fontSize = 13.sp)
                            innerTextField()
                        }
                    }
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Tapping toggles the panel flag even when no categories are loaded; in that case
                // the panel simply stays hidden.
                Box(
                    modifier = Modifier.size(38.dp).clip(CircleShape).background(Color(0xFFF5F2FB)).clickable { showEmojiPanel.value = !showEmojiPanel.value },
                    contentAlignment = Alignment.Center
                ) { Text(text = "😀", fontSize = 20.sp) }
                Spacer(modifier = Modifier.width(8.dp))
                Box(
                    modifier = Modifier.size(42.dp).clip(CircleShape).background(Brush.linearGradient(listOf(pinkLight, purple))).clickable {
                        // Input made only of whitespace is not sent. Other text is sent as typed,
                        // including any spaces around it.
                        if (inputText.value.isNotBlank()) sendMsg(scope, context, targetUserId, inputText, showEmojiPanel, messages, isLoading, inputText.value)
                    },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.AutoMirrored.Outlined.Send, "发送", modifier = Modifier.size(18.dp), tint = Color.White) }
            }
        }
    }
}

/**
 * Fetches the full message history for targetUserId and replaces messages with it. It is used both
 * for the first load and after every successful send.
 */
private fun loadMessages(scope: CoroutineScope, context: Context, targetUserId: Int, messages: MutableState<List<ChatMessage>>, isLoading: MutableState<Boolean>) {
    scope.launch {
        try {
            val resultStr = ApiClient.getMessages(context, targetUserId)
            val resultJson = JSONObject(resultStr)
            if (resultJson.optBoolean("success")) {
                // getJSONObject throws if data is missing, which ends up in the catch below, so
                // messages keep their old value.
                val arr = resultJson.getJSONObject("data").optJSONArray("messages")
                val list = mutableListOf<ChatMessage>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        list.add(ChatMessage(obj.optInt("id"), obj.optInt("sender_id"), obj.optBoolean("is_me"), obj.optString("content"), obj.optString("time")))
                    }
                }
                messages.value = list
            } else {
                val msg = resultJson.optString("message")
                // A failure toast appears only when the server supplied a message; otherwise the
                // failure is silent.
                if (msg.isNotEmpty()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) { e.printStackTrace() } finally { isLoading.value = false }
    }
}

/**
 * Sends text, an image, or both, then on success clears the input after a text send, closes the
 * emoji panel and reloads the whole history. imageFile defaults to null, so text sends omit it.
 */
private fun sendMsg(scope: CoroutineScope, context: Context, targetUserId: Int, inputText: MutableState<String>, showEmojiPanel: MutableState<Boolean>, messages: MutableState<List<ChatMessage>>, isLoading: MutableState<Boolean>, content: String, imageFile: File? = null) {
    scope.launch {
        try {
            val resultStr = ApiClient.sendMessage(context, targetUserId, content, imageFile)
            val resultJson = JSONObject(resultStr)
            if (resultJson.optBoolean("success")) {
                if (imageFile == null) inputText.value = ""
                showEmojiPanel.value = false
                // The reload launches a separate coroutine in the same scope, so the new messages
                // arrive after this coroutine ends.
                loadMessages(scope, context, targetUserId, messages, isLoading)
            } else {
                // This shows the server's message text as-is, even when it is empty.
                Toast.makeText(context, resultJson.optString("message"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // This covers failed requests and responses that are not valid JSON; the typed text is
            // kept so it can be sent again.
            Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show()
        } finally {
            // The picked image's cache copy is not needed once the send is over
            imageFile?.delete()
        }
    }
}
