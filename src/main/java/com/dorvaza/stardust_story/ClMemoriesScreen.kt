/*
 * CLANNAD memories (回忆), drawn over the CLANNAD home: season and theme filter chips over the list of
 * memories (paged through loadMemories), a heart that likes a memory, a compose sheet that posts a new
 * one, and a memory's detail with its messages and a box to leave one. A memory jump from a
 * notification or my comments opens that memory's detail once the list holds it.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Background colour shared by the list, the compose sheet and the detail page.
 */
private val cmBg = Color(0xFFFFF4F1)
/**
 * Index 0, "全部", in this list and in the themes list is a filter choice only; the compose sheet
 * skips it.
 */
private val cmSeasons = listOf("全部", "春", "夏", "秋", "冬")
private val cmThemes = listOf("全部", "友情", "家族", "恋爱", "梦想")

@Composable
fun ClMemoriesScreen(onBack: () -> Unit, initialMemoryId: Int = 0) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val memories = remember { mutableStateOf<List<CmItem>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    // Both filter values start as empty strings, and both are keys of the loading effect below.
    val fSeason = remember { mutableStateOf("") }
    val fTheme = remember { mutableStateOf("") }
    val showSheet = remember { mutableStateOf(false) }
    // While this is non-null, that memory's detail page is drawn over the list; setting it to null
    // closes the page.
    val detail = remember { mutableStateOf<CmItem?>(null) }
    // Id of a memory to open once the list holds it; it is reset to 0 after the memory opens.
    val jumpId = remember { mutableIntStateOf(initialMemoryId) }

    // Runs on entry and again whenever the season or theme changes, each time loading page 1 with
    // reset.
    LaunchedEffect(fSeason.value, fTheme.value) {
        loadMemories(context, loading, hasMore, fSeason, fTheme, memories, page, 1, true)
        // Checked only after a load returns, so only the first page of each reload is searched;
        // pages added through "加载更多" are not. Clearing jumpId after a match keeps later filter
        // changes from reopening the detail.
        memories.value.find { it.id == jumpId.intValue }?.let { detail.value = it; jumpId.intValue = 0 }
    }

    Box(Modifier.fillMaxSize().background(cmBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 40.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = CmInk, modifier = Modifier.bouncyClickable(onClick = onBack).padding(6.dp))
                    Text("🍂 时光回忆", color = CmInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    Text("✍️ 写回忆", color = CmPink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable { showSheet.value = true }.padding(6.dp))
                }
            }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                    items(cmSeasons.size) { i -> SeasonChipItem(i, cmSeasons, fSeason) }
                }
            }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                    items(cmThemes.size) { i -> ThemeChipItem(i, cmThemes, fTheme) }
                }
            }
            // Hidden while loading, so the empty hint does not show during a load.
            if (memories.value.isEmpty() && !loading.value) item {
                Text("这里还没有回忆", color = CmMuted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center)
            }
            items(memories.value.size) { i ->
                val m = memories.value[i]
                // Tapping the card opens the memory as captured for this row. The like works like
                // the dango posts: 3 likes not liked becomes 4 and liked, and likeCmMemory
                // receives the memory as it was before the toggle.
                MemoryCard(m, onClick = { detail.value = m }, onLike = {
                    memories.value = memories.value.toMutableList().also { it[i] = m.copy(liked = !m.liked, likes = m.likes + if (m.liked) -1 else 1) }
                    scope.launch { likeCmMemory(context, m) }
                })
            }
            // The link shows only while hasMore is true and asks for the page after the current
            // one, without reset.
            if (hasMore.value) item {
                Text("加载更多", color = CmPink, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
                    .bouncyClickable { scope.launch { loadMemories(context, loading, hasMore, fSeason, fTheme, memories, page, page.intValue + 1, false) } }.padding(16.dp))
            }
        }

        // Here onSubmit is not a suspend function, so the screen launches submitClMemory in its
        // own scope. The sheet does not close itself; showSheet is handed to submitClMemory.
        if (showSheet.value) MemoryComposeSheet(showSheet) { season, theme, title, text ->
            scope.launch { submitClMemory(context, season, theme, title, text, showSheet, loading, hasMore, fSeason, fTheme, memories, page) }
        }
        // Drawn last in the Box, so the detail sits above both the list and the compose sheet.
        detail.value?.let { MemoryDetail(it) { detail.value = null } }
    }
}

@Composable
private fun MemoryCard(m: CmItem, onClick: () -> Unit, onLike: () -> Unit) {
    // A tap anywhere on the card opens the detail; the like row inside it has its own click
    // handler.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(18.dp)).background(Color.White)
            .bouncyClickable(0.98f, onClick).padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${m.season} · ${m.theme}", color = CmPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(m.time, color = CmMuted, fontSize = 11.sp)
        }
        Text(m.title, color = CmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 6.dp))
        Text(m.text, color = CmMuted, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(m.who, color = CmInk, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Row(Modifier.bouncyClickable(onClick = onLike), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (m.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, "点赞", tint = if (m.liked) CmPink else CmMuted, modifier = Modifier.size(16.dp))
                Text(" ${m.likes}", color = CmMuted, fontSize = 12.sp)
            }
            Text("💬 ${m.cmts}", color = CmMuted, fontSize = 12.sp)
        }
    }
}

// 写回忆的弹层：季节、主题、标题与正文（正文最多 500 字）
@Composable
private fun MemoryComposeSheet(showSheet: MutableState<Boolean>, onSubmit: (String, String, String, String) -> Unit) {
    // Starts on the first real season and theme, never on "全部".
    val season = remember { mutableStateOf("春") }
    val theme = remember { mutableStateOf("友情") }
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val bodyScroll = rememberScrollState()
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).bouncyClickable(1f) { showSheet.value = false }, contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(cmBg)
                .bouncyClickable(1f) {}.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("✍️ 写下一段回忆", color = CmInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            // Shows size - 1 chips offset by one. With five seasons, indices 0..3 show entries
            // 1..4, which leaves out "全部"; the themes row below works the same way.
            LazyRow { items(cmSeasons.size - 1) { i -> CmChip(cmSeasons[i + 1], season.value == cmSeasons[i + 1]) { season.value = cmSeasons[i + 1] } } }
            LazyRow { items(cmThemes.size - 1) { i -> CmChip(cmThemes[i + 1], theme.value == cmThemes[i + 1]) { theme.value = cmThemes[i + 1] } } }
            CustomInputField("标题", title.value, { title.value = it })
            BoxWithConstraints(Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)) {
                // The body box is drawn through CmComposeSheetBoxContent with the shared scroll
                // state and the content holder.
                with(CmComposeSheetBoxContent(bodyScroll, content)) { SheetBody() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("取消", color = CmInk, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(Color.White).bouncyClickable { showSheet.value = false }.padding(12.dp))
                // Passes the current season, theme, title and body on each tap; this handler does
                // not close the sheet.
                Text("发布", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(14.dp)).background(CmPink).bouncyClickable { onSubmit(season.value, theme.value, title.value, content.value) }.padding(12.dp))
            }
        }
    }
}

// 回忆详情：全文、留言列表与留言框
@Composable
private fun MemoryDetail(m: CmItem, onClose: () -> Unit) {
    // The detail keeps its own message list and input, which reset when it leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val msgs = remember { mutableStateOf<List<CmMsg>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    // Keyed on the memory id, so showing a different memory fetches its messages again. A failed
    // fetch leaves the list empty.
    LaunchedEffect(m.id) { msgs.value = loadCmMessages(context, m.id) }
    Box(Modifier.fillMaxSize().background(cmBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = CmInk, modifier = Modifier.bouncyClickable(onClick = onClose).padding(6.dp))
                    Text("回忆详情", color = CmInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            item { Text(m.title, color = CmInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold) }
            item { Text("${m.who} · ${m.season} · ${m.theme} · ${m.time}", color = CmMuted, fontSize = 12.sp) }
            item { Text(m.text, color = CmInk, fontSize = 14.sp, lineHeight = 22.sp) }
            item { Text("💌 留言", color = CmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 12.dp)) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { CustomInputField("说点什么", input.value, { input.value = it }) }
                    Text("留言", color = CmPink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable {
                        // The text is read before the box is cleared, so clearing it does not
                        // change what is sent. Blank input is ignored and left in the box.
                        val text = input.value
                        if (text.isNotBlank()) {
                            input.value = ""
                            // The memory, the text and the message list holder are handed to
                            // addCmMemoryMessage.
                            scope.launch { addCmMemoryMessage(context, m, text, msgs) }
                        }
                    }.padding(12.dp))
                }
            }
            // The hint also shows while messages are still loading and after a failed fetch, since
            // both leave the list empty.
            if (msgs.value.isEmpty()) item { Text("还没有留言", color = CmMuted, fontSize = 12.sp) }
            items(msgs.value.size) { i ->
                val msg = msgs.value[i]
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)) {
                    Text("${msg.name} · ${msg.time}", color = CmMuted, fontSize = 11.sp)
                    Text(msg.content, color = CmInk, fontSize = 13.sp)
                }
            }
        }
    }
}

// 打开详情时读一次留言列表
private suspend fun loadCmMessages(context: android.content.Context, id: Int): List<CmMsg> = try {
    // The memory id is sent as a string. A missing data object or messages array throws to the
    // catch below.
    val arr = JSONObject(ApiClient.post(context, mapOf("action" to "cl_memory_messages", "memory_id" to id.toString()))).getJSONObject("data").getJSONArray("messages")
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // A missing nickname falls back to "旅人".
        CmMsg(o.optInt("user_id"), o.optString("nickname", "旅人"), o.optString("avatar"), o.optString("content"), o.optString("time"))
    }
} catch (_: Exception) {
    // Any failure gives an empty list and, unlike the other loaders, shows no toast.
    emptyList()
}
