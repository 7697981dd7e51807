/*
 * 角色图鉴 of the Madoka home: category chips with counts and the character grid; a tapped
 * character opens its page, with its stats, the message board (leave a message, with emoji) and
 * the posts tab (post with a title, text and up to four images), each paged as the list nears its
 * end.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each pair is a type key matched against MadokaCharacter.type, followed by its chip label. "all"
 * is not a type; the filter below treats it as "match everything".
 */
private val characterCategories = listOf("all" to "全部", "magical" to "魔法少女", "witch" to "魔女", "other" to "其他")

/**
 * Shows either the grid or, while selectedChar is set, the page for that character. Opening and
 * closing a page is driven entirely by selectedChar.
 */
@Composable
fun MadokaCharactersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Starts empty, so the grid is blank until loadCharacters succeeds. A failed load keeps the
    // previous list.
    val characters = remember { mutableStateOf<List<MadokaCharacter>>(emptyList()) }
    val currentCat = remember { mutableStateOf("all") }
    val selectedChar = remember { mutableStateOf<MadokaCharacter?>(null) }

    // Keyed on the selection, so the list loads on first show and again every time a page closes
    // and selectedChar returns to null. Heat and counts changed on the page then show in the grid.
    // Opening a page also restarts the effect, but the null check skips the load.
    LaunchedEffect(selectedChar.value) { if (selectedChar.value == null) loadCharacters(context, characters) }

    Column(Modifier.fillMaxSize().background(madokaBg).statusBarsPadding()) {
        MadokaTopBar("角色图鉴", onBack)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // MadokaCategoryItemContent returns a lambda that is called with the LazyItemScope and
            // the chip index. It also receives characters and currentCat.
            items(characterCategories.size) { MadokaCategoryItemContent(characterCategories, characters, currentCat)(this, it) }
        }
        // Recomputed on each recomposition from the full list. For example, with currentCat
        // "witch", only characters whose type is exactly "witch" stay; an unknown type shows only
        // under "all".
        val shown = characters.value.filter { currentCat.value == "all" || it.type == currentCat.value }
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The grid item lambda gets the filtered list, so its index points into shown and not
            // into characters.
            items(shown.size) { MadokaGridItemContent(shown, selectedChar)(this, it) }
        }
    }
    // The page is composed after the Column whenever a character is selected. Its back action
    // clears the selection, which restarts the loading effect above.
    selectedChar.value?.let { MadokaCharacterPage(it) { selectedChar.value = null } }
}

// 角色主页：统计、留言板与帖子两个标签，滑到底部附近时加载下一页
@Composable
private fun MadokaCharacterPage(character: MadokaCharacter, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The id arrives as a String, and toInt throws NumberFormatException if it is not a decimal
    // integer, an empty id included.
    val charId = character.id.toInt()
    // Heat and the two counts are copied once from the character without a key. Sending a message
    // or posting can raise them locally without refetching, and a different character passed in
    // later would not reset them.
    val heat = remember { mutableStateOf(character.heat) }
    val postCount = remember { mutableStateOf(character.posts) }
    val msgCount = remember { mutableStateOf(character.messages) }
    // "board" selects the message board. Any other value shows the posts tab, both here and in the
    // footer check.
    val currentTab = remember { mutableStateOf("board") }
    val messages = remember { mutableStateOf<List<MadokaCharMessage>>(emptyList()) }
    val isLoadingMessages = remember { mutableStateOf(false) }
    // Starts true so the "no more" footer stays hidden until the first page answers with has_more.
    val hasMoreMessages = remember { mutableStateOf(true) }
    // Remembers the last page loaded successfully; loadMadokaPage writes it only on a successful
    // reply.
    val msgPage = remember { mutableStateOf(1) }
    val posts = remember { mutableStateOf<List<MadokaCharPost>>(emptyList()) }
    val isLoadingPosts = remember { mutableStateOf(false) }
    val hasMorePosts = remember { mutableStateOf(true) }
    val postsPage = remember { mutableStateOf(1) }
    val input = remember { mutableStateOf("") }
    val showEmoji = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    val showPostSheet = remember { mutableStateOf(false) }
    // Both tabs share one list state, so the scroll watcher sees whichever tab is showing, and
    // currentTab picks which feed to extend.
    val listState = rememberLazyListState()

    // Page 1 of both tabs loads with reset true when the page opens. The calls run one after the
    // other, so posts start loading only after messages finish.
    LaunchedEffect(charId) {
        loadMessages(context, charId, isLoadingMessages, hasMoreMessages, messages, msgPage, 1, true)
        loadPosts(context, charId, character, isLoadingPosts, hasMorePosts, posts, postsPage, 1, true)
    }
    LaunchedEffect(listState) {
        // The flow emits the index of the last visible item, or null when nothing is laid out.
        // MadokaFeedFilterFlow receives that flow and the list state, and
        // MadokaCharacterLoadMoreCollector gets both tabs' paging state along with currentTab.
        MadokaFeedFilterFlow(snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }, listState)
            .collect(MadokaCharacterLoadMoreCollector(currentTab, hasMorePosts, isLoadingPosts, postsPage, context, charId, character, posts, hasMoreMessages, isLoadingMessages, msgPage, messages))
    }

    LazyColumn(Modifier.fillMaxSize().background(madokaBg).statusBarsPadding(), state = listState, contentPadding = PaddingValues(bottom = 40.dp)) {
        item { MadokaTopBar(character.name, onBack) }
        item {
            Row(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                SmartAvatar(character.avatar.ifEmpty { character.emoji }, Modifier.size(64.dp).clip(CircleShape), Brush.linearGradient(listOf(Color(character.c1), Color(character.c2))), 30)
                Column(Modifier.padding(start = 14.dp)) {
                    Text(character.name, color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(character.title, color = muted, fontSize = 12.sp)
                }
            }
        }
        // with(...) gives Content() the stats object as its receiver; it reads the live heat and
        // count states, so local increments show at once.
        item { with(MadokaCharacterDetailStats(heat, postCount, msgCount)) { Content() } }
        item { with(MadokaCharacterDetailTabs(currentTab)) { Content() } }
        if (currentTab.value == "board") {
            item {
                Column(Modifier.padding(horizontal = 18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { CustomInputField("给${character.name}留言…", input.value, { input.value = it }) }
                        Text("😊", fontSize = 22.sp, modifier = Modifier.padding(horizontal = 8.dp).bouncyClickable { showEmoji.value = !showEmoji.value })
                        Text("发送", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(purple)
                            .bouncyClickable {
                                // A second tap while a send is running returns at once. isSending
                                // is set before the coroutine starts, and sendMadokaMessage
                                // receives the state, since nothing in this file sets it back to
                                // false.
                                if (isSending.value) return@bouncyClickable
                                isSending.value = true
                                // The current text is passed as a value, and the input state is
                                // passed too. The message count, heat and board paging states go
                                // along, so sendMadokaMessage can update them after sending.
                                scope.launch { sendMadokaMessage(context, charId, input.value, input, showEmoji, heat, msgCount, isLoadingMessages, hasMoreMessages, messages, msgPage, isSending) }
                            }.padding(horizontal = 14.dp, vertical = 8.dp))
                    }
                    if (showEmoji.value) Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Tapping an emoji appends it to whatever is already typed; it does not
                        // insert at the cursor.
                        listOf("🌸", "✨", "💖", "🌙", "🎀", "😭").forEach { e -> Text(e, fontSize = 22.sp, modifier = Modifier.bouncyClickable { input.value += e }) }
                    }
                }
            }
            // Items are looked up by index in messages.value, so the count and the lookup read the
            // same list within one composition.
            items(messages.value.size) { i ->
                val m = messages.value[i]
                Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp)) {
                    SmartAvatar(m.avatarUrl.ifEmpty { m.avatar }, Modifier.size(34.dp).clip(CircleShape), Brush.linearGradient(listOf(Color(m.c1), Color(m.c2))), 15)
                    Column(Modifier.padding(start = 10.dp)) {
                        Row { Text(m.user, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.weight(1f)); Text(m.time, color = muted, fontSize = 11.sp) }
                        Text(m.text, color = ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        } else {
            item {
                Text("＋ 发布投稿", color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp).clip(RoundedCornerShape(16.dp))
                        .background(Brush.linearGradient(listOf(pinkLight, purple))).bouncyClickable { showPostSheet.value = true }.padding(12.dp))
            }
            items(posts.value.size) { i ->
                val p = posts.value[i]
                Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp)) {
                    Row { Text(p.user, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.weight(1f)); Text(p.time, color = muted, fontSize = 11.sp) }
                    if (p.title.isNotEmpty()) Text(p.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 6.dp))
                    Text(p.text, color = ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    // Only the number of attached images is shown; the image URLs themselves are
                    // not drawn here.
                    if (p.images.isNotEmpty()) Text("🖼 ${p.images.size}", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    Text("♥ ${p.likes}   💬 ${p.comments}", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
        // The footer is held back while the tab still has pages or is loading. For example, once a
        // load finishes with has_more false, more becomes false and the footer appears.
        val more = if (currentTab.value == "board") hasMoreMessages.value || isLoadingMessages.value else hasMorePosts.value || isLoadingPosts.value
        if (!more) item {
            // An empty list at that point means the server returned nothing at all, so the
            // invitation text replaces "no more".
            val empty = if (currentTab.value == "board") messages.value.isEmpty() else posts.value.isEmpty()
            Text(if (empty) "还没有内容，来做第一个吧" else "没有更多了", color = muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(16.dp), textAlign = TextAlign.Center)
        }
    }
    // The sheet's onPost is a suspend lambda that runs in the sheet's own scope. It gets the
    // current tab, heat, post count and posts paging states, so postMadokaCharacterPost can update
    // them after a successful post.
    if (showPostSheet.value) CharacterPostSheet(character, onDismiss = { showPostSheet.value = false }) { title, text, files ->
        postMadokaCharacterPost(context, charId, title, text, files, showPostSheet, currentTab, heat, postCount, character, isLoadingPosts, hasMorePosts, posts, postsPage)
    }
}

// 角色投稿：标题、正文与最多四张图
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CharacterPostSheet(character: MadokaCharacter, onDismiss: () -> Unit, onPost: suspend (String, String, List<java.io.File>) -> Unit) {
    // The scope belongs to the sheet, so closing the sheet cancels a post that is still copying
    // files or uploading.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val selectedImages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val isPosting = remember { mutableStateOf(false) }
    // New picks are appended to the existing ones and the result is cut to four. With three chosen
    // and three more picked, only the first new one is kept. The same image picked twice counts
    // twice.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedImages.value = (selectedImages.value + uris).take(4)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("投稿给${character.name}", color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            CustomInputField("标题", title.value, { title.value = it })
            CustomInputField("想对TA说的话…", text.value, { text.value = it })
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(selectedImages.value.size) { MadokaBattleSelectedImageItem(selectedImages)(this, it) }
                // The add tile disappears once four images are chosen, which keeps the take(4)
                // limit from silently dropping picks.
                if (selectedImages.value.size < 4) item { MadokaBattleAddImageItem(imagePicker)(this) }
            }
            BouncyGradientButton(if (isPosting.value) "发布中…" else "发布", onClick = onClick@{
                // Repeated taps are ignored while a post is being prepared or sent.
                if (isPosting.value) return@onClick
                isPosting.value = true
                scope.launch {
                    // Each image is copied into the cache under a timestamp plus its index in the
                    // selection. mapIndexedNotNull drops any image for which copyUriToCache
                    // returns null, so fewer files than chosen may be sent.
                    val files = selectedImages.value.mapIndexedNotNull { i, uri -> copyUriToCache(context, uri, "char_${System.currentTimeMillis()}_$i.jpg") }
                    onPost(title.value, text.value, files)
                    // The flag is cleared only after onPost returns, so the button reads "发布中…"
                    // for the whole upload.
                    isPosting.value = false
                }
            })
        }
    }
}

// 角色列表（含热度、帖子与留言数）
private suspend fun loadCharacters(context: Context, characters: MutableState<List<MadokaCharacter>>) {
    try {
        // The list is requested with no paging, so every character arrives in one reply.
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "madoka_characters")))
        // When the server reports failure, its message is shown, or a default when it has none,
        // and the current list is left as it was.
        if (!json.optBoolean("success")) { Toast.makeText(context, json.optString("message", "加载失败"), Toast.LENGTH_SHORT).show(); return }
        // A missing data object makes getJSONObject throw, which ends in the network-error toast.
        // A missing characters array gives an empty list.
        val arr = json.getJSONObject("data").optJSONArray("characters")
        // arr!! is reached only when arr is non-null, because the range is 0 until 0 when arr is
        // null.
        characters.value = (0 until (arr?.length() ?: 0)).map { i ->
            val o = arr!!.getJSONObject(i)
            MadokaCharacter(
                o.optString("id"), o.optString("name"), o.optString("title"), o.optString("type"), o.optString("emoji"), o.optString("avatar"),
                o.optLong("c1"), o.optLong("c2"), o.optDouble("heat", 0.0), o.optInt("posts"), o.optInt("messages")
            )
        }
    } catch (e: Exception) {
        // Any exception, a parse error included, shows the same toast and leaves characters
        // untouched.
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}

// 加载角色投稿的第 pageNum 页；reset 时替换列表
suspend fun loadPosts(
    context: Context, charId: Int, character: MadokaCharacter?, isLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    posts: MutableState<List<MadokaCharPost>>, page: MutableState<Int>, pageNum: Int, reset: Boolean,
) {
    // character may be null. The colours then fall back to fixed ARGB values and the name to an
    // empty string. Every post gets the fixed 🌸 emoji.
    loadMadokaPage(context, mapOf("action" to "madoka_char_posts", "character_id" to charId.toString()), "posts", isLoading, hasMore, posts, page, pageNum, reset) { o ->
        val images = o.optJSONArray("images")
        MadokaCharPost(
            o.optString("id"), o.optString("user"), "🌸", character?.c1 ?: 0xFFFFC8DE, character?.c2 ?: 0xFFA78BFA, o.optString("time"),
            character?.name ?: "", o.optString("title"), o.optString("content"), o.optInt("likes"), o.optInt("comments"), o.optString("avatar"),
            (0 until (images?.length() ?: 0)).map { images!!.getString(it) }, o.optInt("id"), o.optBoolean("is_liked")
        )
    }
}

// 加载角色留言板的第 pageNum 页；reset 时替换列表
suspend fun loadMessages(
    context: Context, charId: Int, isLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    messages: MutableState<List<MadokaCharMessage>>, page: MutableState<Int>, pageNum: Int, reset: Boolean,
) {
    // Only user, content, time and avatar come from the server. The emoji and both gradient
    // colours are the same fixed values for every message.
    loadMadokaPage(context, mapOf("action" to "madoka_char_messages", "character_id" to charId.toString()), "messages", isLoading, hasMore, messages, page, pageNum, reset) { o ->
        MadokaCharMessage(o.optString("user"), "🌙", 0xFFFFC8DE, 0xFFA78BFA, o.optString("content"), o.optString("time"), o.optString("avatar"))
    }
}

// 角色投稿、留言与 CP 留言共用的分页加载：请求 params 的第 pageNum 页，把 data[key] 逐条 parse；
// reset 时替换列表，否则追加；失败时提示“网络异常”
internal suspend fun <T> loadMadokaPage(
    context: Context, params: Map<String, String>, key: String, isLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    items: MutableState<List<T>>, page: MutableState<Int>, pageNum: Int, reset: Boolean, parse: (JSONObject) -> T,
) {
    // isLoading is raised before the request and cleared in finally. A failed or thrown load still
    // lets the load-more watcher try again.
    isLoading.value = true
    try {
        // page is added to the caller's params, and a "page" key already in params would be
        // overwritten.
        val json = JSONObject(ApiClient.post(context, params + ("page" to pageNum.toString())))
        // A reply with success false changes nothing, not even hasMore, and shows no toast.
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val arr = data.optJSONArray(key)
            // Each element goes through the caller's parse; an exception from parse aborts the
            // whole page and falls into the catch.
            val list = (0 until (arr?.length() ?: 0)).map { parse(arr!!.getJSONObject(it)) }
            // reset replaces the list; otherwise the page is appended without removing duplicates.
            // For example, ten items on page 1 plus ten on page 2 give twenty.
            items.value = if (reset) list else items.value + list
            page.value = pageNum
            // has_more defaults to false, so a reply without it stops further paging.
            hasMore.value = data.optBoolean("has_more", false)
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}
