/*
 * CLANNAD dango (团子), drawn over the CLANNAD home: the characters by popularity (tap one to pick it;
 * lit ones glow), the dango kitchen (a flour, a filling and a flavour make a dango, free a few times a
 * day, then from owned materials), the bag whose dangos feed the picked character, the character's
 * starlight reward, and the character's dango posts by type, paged as the list nears its end, with a
 * heart that likes a post and a sheet that posts one (type, title, body, up to three images).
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

// 帖子筛选：第一项是全部，其余也是发帖可选的类型
internal val CD_FILTERS = listOf("全部", "团子影院", "图游记录")
/**
 * Background colour shared by the screen and the post sheet, so the sheet panel matches the page
 * behind it.
 */
private val cdBg = Color(0xFFFFF5F8)

@Composable
fun ClDangoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chars = remember { mutableStateOf<List<CdChar>>(emptyList()) }
    // Id of the picked character. It stays empty until loadChars picks one, and the effects below
    // do nothing while it is empty.
    val currentChar = remember { mutableStateOf("") }
    // Ids of the characters whose starlight is lit. loadStarlight replaces the whole set on each
    // run.
    val litSlugs = remember { mutableStateOf<Set<String>>(emptySet()) }
    val currentFilter = remember { mutableStateOf(CD_FILTERS[0]) }
    val posts = remember { mutableStateOf<List<CdPost>>(emptyList()) }
    val loadingPosts = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    // Page number that loadPosts sets only after a successful response, so a failed request leaves
    // it on the previous page.
    val page = remember { mutableIntStateOf(1) }
    val matGroups = remember { mutableStateOf<List<Pair<String, List<CdMat>>>>(emptyList()) }
    // One chosen material key per group, in the same order as matGroups, so selKeys[gi] is the
    // choice for matGroups[gi].
    val selKeys = remember { mutableStateOf<List<String>>(emptyList()) }
    val bagItems = remember { mutableStateOf<List<CdBagItem>>(emptyList()) }
    val freeRemaining = remember { mutableIntStateOf(0) }
    val todayDrop = remember { mutableIntStateOf(0) }
    // Owned materials as (emoji, name, quantity) triples, which loadBag builds from the names and
    // emojis already in matGroups.
    val bagMats = remember { mutableStateOf<List<Triple<String, String, Int>>>(emptyList()) }
    val synthLoading = remember { mutableStateOf(false) }
    val feeding = remember { mutableStateOf(false) }
    // Changing this counter restarts the starlight effect below; the counter is handed to
    // feedDangoItem.
    val starRefreshKey = remember { mutableIntStateOf(0) }
    val starClaimed = remember { mutableStateOf(false) }
    val showStarDialog = remember { mutableStateOf(false) }
    val claiming = remember { mutableStateOf(false) }
    val showSheet = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Remembered once. It receives the state holders rather than their values, so each call reads
    // the current list, pick and lit set.
    val charCell = remember { ClDangoItemContent(chars, currentChar, litSlugs) }
    // Recomputed on every recomposition. It is null while the list is empty or when no character
    // has the picked id.
    val char = chars.value.find { it.id == currentChar.value }

    // Runs once, when the screen enters composition.
    LaunchedEffect(Unit) { loadChars(context, chars, currentChar) }
    // Keyed on both the character and the filter, so changing either one cancels a running reload
    // and starts a new one.
    LaunchedEffect(currentChar.value, currentFilter.value) {
        if (currentChar.value.isNotEmpty()) reloadDangoData(context, loadingPosts, hasMore, currentChar, currentFilter, posts, page, matGroups, selKeys, bagItems, freeRemaining, todayDrop, bagMats)
    }
    // Keyed on the character and starRefreshKey, so picking another character or bumping the key
    // fetches the starlight status again.
    LaunchedEffect(currentChar.value, starRefreshKey.intValue) {
        if (currentChar.value.isNotEmpty()) loadStarlight(context, currentChar, litSlugs, starClaimed)
    }
    LaunchedEffect(listState) {
        // True when the last visible row is the last row of the whole list. snapshotFlow emits
        // only when the value changes, so the collector sees the switch to true as the user
        // reaches the end rather than once per frame. With no rows, lastOrNull() is null and never
        // equals -1, so nothing fires.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 }
            .collect(ClDangoScreenLoadMoreCollector(hasMore, loadingPosts, page, context, currentChar, currentFilter, posts))
    }

    Box(Modifier.fillMaxSize().background(cdBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), state = listState, contentPadding = PaddingValues(bottom = 40.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = CdInk, modifier = Modifier.bouncyClickable(onClick = onBack).padding(6.dp))
                    Text("🍡 团子大家族", color = CdInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    Text("✨ 星光", color = CdPurple, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable { showStarDialog.value = true }.padding(6.dp))
                    Text("✍️ 发帖", color = CdPink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable { showSheet.value = true }.padding(6.dp))
                }
            }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Builds one cell per character; charCell is called with the LazyRow item
                    // scope and the index.
                    items(chars.value.size) { i -> charCell(this, i) }
                }
            }
            if (char != null) item {
                Text("${char.name}：「${char.quote}」 · 人气 ${char.pop}", color = CdInk2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
            }
            item { CdTitle("🍡 团子工坊") }
            // The group index gi is also the index into selKeys.
            items(matGroups.value.size) { gi ->
                val (group, mats) = matGroups.value[gi]
                Row(Modifier.padding(start = 16.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(group, color = CdMuted, fontSize = 12.sp, modifier = Modifier.width(40.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(mats) { m ->
                            val sel = selKeys.value.getOrNull(gi) == m.key
                            // A tap stores a new copy of the list with slot gi replaced. Assigning
                            // a fresh list is what the MutableState notices; an in-place edit of
                            // the same list would not trigger recomposition.
                            Text("${m.emoji}${m.name}", color = if (sel) Color.White else CdInk2, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clip(RoundedCornerShape(13.dp)).background(if (sel) CdPink else Color.White)
                                    .bouncyClickable { selKeys.value = selKeys.value.toMutableList().also { it[gi] = m.key } }.padding(horizontal = 12.dp, vertical = 7.dp))
                        }
                    }
                }
            }
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    // Both counts come from loadBag.
                    Text("今日免费 ${freeRemaining.intValue} 次 · 今日出炉 ${todayDrop.intValue} 串", color = CdInk2, fontSize = 12.sp)
                    if (bagMats.value.isNotEmpty()) Text("材料：" + bagMats.value.joinToString("  ") { (emoji, name, qty) -> "$emoji$name×$qty" }, color = CdInk2, fontSize = 12.sp)
                    Text(if (synthLoading.value) "制作中…" else "制作团子", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CdPink).bouncyClickable {
                            // The flag is set before launching, so another tap while synthesize is
                            // suspended is ignored; synthLoading is passed in to synthesize.
                            if (!synthLoading.value) {
                                synthLoading.value = true
                                scope.launch { synthesize(context, selKeys, freeRemaining, bagItems, todayDrop, matGroups, bagMats, synthLoading) }
                            }
                        }.padding(12.dp))
                }
            }
            item { CdTitle("🎒 团子背包") }
            item {
                // The empty-bag hint appears above a LazyRow that is still composed with no items.
                if (bagItems.value.isEmpty()) Text("背包空空的，先做一串吧", color = CdMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(bagItems.value) { item ->
                        Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(item.emoji, fontSize = 24.sp)
                            Text("×${item.qty} · 人气+${item.gain}", color = CdInk2, fontSize = 11.sp)
                            Text("投喂", color = CdPink, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable {
                                // A single feeding flag guards every bag item, so while any feed
                                // is running, taps on all items are ignored.
                                if (!feeding.value) {
                                    feeding.value = true
                                    scope.launch { feedDangoItem(context, item, currentChar, bagItems, freeRemaining, todayDrop, matGroups, bagMats, selKeys, chars, starRefreshKey, feeding) }
                                }
                            }.padding(6.dp))
                        }
                    }
                }
            }
            item { CdTitle("📝 团子帖子") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(CD_FILTERS.size) { i -> ClDangoFilterChip(i, currentFilter) }
                }
            }
            // Hidden while a load runs, so the empty hint does not flash during a first or reset
            // load.
            if (posts.value.isEmpty() && !loadingPosts.value) item {
                Text("还没有帖子", color = CdMuted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center)
            }
            items(posts.value.size) { i ->
                val post = posts.value[i]
                DangoPostCard(post) {
                    // Optimistic toggle: a post with 5 likes that is not yet liked becomes liked
                    // with 6, and a second tap gives 5 and unliked. The list copy with slot i
                    // replaced triggers recomposition.
                    posts.value = posts.value.toMutableList().also { it[i] = post.copy(isLiked = !post.isLiked, likes = post.likes + if (post.isLiked) -1 else 1) }
                    // sendToggleLike receives the post as it was before the toggle.
                    scope.launch { sendToggleLike(context, post) }
                }
            }
        }

        // With no picked character, the sheet header gets an empty name. The submit lambda is a
        // suspend function and runs in the sheet's own scope.
        if (showSheet.value) DangoPostSheet(char?.name.orEmpty(), showSheet) { type, title, text, files ->
            submitDangoPost(context, type, title, text, files, showSheet, loadingPosts, hasMore, currentChar, currentFilter, posts, page)
        }
        // lit is true only when the picked id is in litSlugs.
        if (showStarDialog.value) StarDialog(char, litSlugs.value.contains(currentChar.value), starClaimed.value, { showStarDialog.value = false }) {
            // Same guard as the kitchen button: the flag is set before launching, and
            // claimStarlight receives it.
            if (!claiming.value) {
                claiming.value = true
                scope.launch { claimStarlight(context, currentChar, starClaimed, showStarDialog, claiming) }
            }
        }
    }
}

@Composable
private fun CdTitle(text: String) =
    Text(text, color = CdInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 8.dp))

@Composable
private fun DangoPostCard(post: CdPost, onLike: () -> Unit) {
    // Modifier order matters here. The first padding is the outer margin, applied before the clip
    // and background; the last padding is the inner spacing inside the white card.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses av when avatarUrl is empty.
            SmartAvatar(post.avatarUrl.ifEmpty { post.av }, Modifier.size(30.dp).clip(CircleShape), Brush.linearGradient(listOf(Color(0xFFFF8FB8), CdPurple)), 13)
            Spacer(Modifier.width(8.dp))
            Text(post.name, color = CdInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(" · ${post.type}", color = CdPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(post.time, color = CdMuted, fontSize = 11.sp)
        }
        // The title line is shown only when it is non-empty. The body below is clamped to three
        // lines with an ellipsis.
        if (post.text.isNotEmpty()) Text(post.text, color = CdInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 6.dp))
        Text(post.content, color = CdInk2, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        if (post.images.isNotEmpty()) LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(post.images) { AsyncImage(it, null, Modifier.size(80.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop) }
        }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.bouncyClickable(onClick = onLike), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, "点赞", tint = if (post.isLiked) CdPink else CdMuted, modifier = Modifier.size(16.dp))
                Text(" ${post.likes}", color = CdMuted, fontSize = 12.sp)
            }
            Text("💬 ${post.cmts}", color = CdMuted, fontSize = 12.sp)
        }
    }
}

// 发帖弹层：类型、标题、正文（最多 2000 字）与最多三张图
@Composable
private fun DangoPostSheet(charName: String, showSheet: MutableState<Boolean>, onSubmit: suspend (String, String, String, List<File>) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on CD_FILTERS[1], the first real type; index 0, "全部", is a filter only.
    val type = remember { mutableStateOf(CD_FILTERS[1]) }
    val typeMenu = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val bodyScroll = rememberScrollState()
    val selectedImages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val posting = remember { mutableStateOf(false) }
    // New picks are appended and the total is cut to three. For example, with 2 images chosen and
    // 3 more picked, the two old ones and the first new one stay.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedImages.value = (selectedImages.value + uris).take(3)
    }
    // Tapping the dimmed backdrop closes the sheet. The panel's empty click handler keeps taps on
    // the panel from reaching the backdrop.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).bouncyClickable(1f) { showSheet.value = false }, contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(cdBg).bouncyClickable(1f) {}.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("✍️ 给${charName}发帖", color = CdInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Box {
                Text("类型：${type.value} ▾", color = CdInk2, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .bouncyClickable { typeMenu.value = true }.padding(horizontal = 14.dp, vertical = 8.dp))
                DropdownMenu(typeMenu.value, { typeMenu.value = false }) {
                    // drop(1) leaves out "全部", so a post always gets one of the real types.
                    CD_FILTERS.drop(1).forEach { option ->
                        DropdownMenuItem({ CdSelectBoxItemText(option, type.value) }, { type.value = option; typeMenu.value = false })
                    }
                }
            }
            CustomInputField("标题", title.value, { title.value = it })
            BoxWithConstraints(Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)) {
                CdPostSheetBoxContent(bodyScroll, content)
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(selectedImages.value.size) { MadokaBattleSelectedImageItem(selectedImages)(this, it) }
                // The add tile is offered only while fewer than three images are chosen, matching
                // the take(3) cap in the picker callback.
                if (selectedImages.value.size < 3) item { MadokaBattleAddImageItem(imagePicker)(this) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("取消", color = CdInk, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(Color.White).bouncyClickable { showSheet.value = false }.padding(12.dp))
                Text(if (posting.value) "发布中…" else "发布", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(CdPink).bouncyClickable {
                        // Guards against a second tap while the copy and upload are still running.
                        if (!posting.value) {
                            posting.value = true
                            scope.launch {
                                // Each copy is named with the current time and its index, so the
                                // files from one batch get distinct names. Entries for which
                                // copyUriToCache returns null are left out.
                                val files = selectedImages.value.mapIndexedNotNull { i, uri -> copyUriToCache(context, uri, "dango_${System.currentTimeMillis()}_$i.jpg") }
                                onSubmit(type.value, title.value, content.value, files)
                                // onSubmit is awaited, so the button keeps showing "发布中…" until
                                // the upload and, on success, the page-1 reload have finished.
                                posting.value = false
                            }
                        }
                    }.padding(12.dp))
            }
        }
    }
}

// 角色的星光：点亮后可领一次奖励
@Composable
private fun StarDialog(char: CdChar?, lit: Boolean, claimed: Boolean, onClose: () -> Unit, onClaim: () -> Unit) {
    // Tapping the dimmed backdrop calls onClose. The card's empty click handler keeps taps on the
    // card from doing so.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).bouncyClickable(1f, onClose), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(32.dp).fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).bouncyClickable(1f) {}.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("✨ ${char?.name.orEmpty()}的星光", color = CdInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text(if (lit) "星光已经点亮啦" else "星光还未点亮，多喂些团子吧", color = CdInk2, fontSize = 13.sp)
            // Once claimed, the button turns grey and a tap does nothing; otherwise a tap calls
            // onClaim.
            Text(if (claimed) "奖励已领取" else "领取星光奖励", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (claimed) CdMuted else CdPurple)
                    .bouncyClickable { if (!claimed) onClaim() }.padding(12.dp))
            Text("关闭", color = CdMuted, fontSize = 13.sp, modifier = Modifier.bouncyClickable(onClick = onClose).padding(6.dp))
        }
    }
}

// 发帖：成功后关闭弹层并从第 1 页重载帖子；总会提示服务器的消息
private suspend fun submitDangoPost(
    context: Context, type: String, title: String, text: String, files: List<File>, showSheet: MutableState<Boolean>, loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>, currentChar: MutableState<String>, currentFilter: MutableState<String>, posts: MutableState<List<CdPost>>, page: MutableIntState,
) {
    try {
        // The picked character's id is sent with the post, and the response text is parsed as
        // JSON.
        val json = JSONObject(ApiClient.createDangoPost(context, type, title, text, currentChar.value, files))
        Toast.makeText(context, json.optString("message", "发布失败"), Toast.LENGTH_SHORT).show()
        // On failure the sheet stays open, so the same input can be sent again.
        if (json.optBoolean("success")) {
            showSheet.value = false
            // Reloads page 1 with reset, so the new post appears and paging starts over.
            loadPosts(context, loading, hasMore, currentChar, currentFilter, posts, page, 1, true)
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}

// 加载当前角色、当前筛选的第 pageNum 页帖子；reset 时替换列表
suspend fun loadPosts(
    context: Context, loading: MutableState<Boolean>, hasMore: MutableState<Boolean>, currentChar: MutableState<String>, currentFilter: MutableState<String>,
    posts: MutableState<List<CdPost>>, page: MutableIntState, pageNum: Int, reset: Boolean,
) {
    // The flag stays true for the whole request. The finally block clears it on success, on
    // failure and on exception.
    loading.value = true
    try {
        val json = JSONObject(ApiClient.post(context, mapOf(
            "action" to "cl_dango_posts", "char_id" to currentChar.value, "filter" to currentFilter.value, "page" to pageNum.toString()
        )))
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val arr = data.optJSONArray("posts")
            // When "posts" is missing, arr is null, the range is 0 until 0, and the arr!! below is
            // never reached. The images list is handled the same way.
            val loaded = (0 until (arr?.length() ?: 0)).map { i ->
                val o = arr!!.getJSONObject(i)
                val images = o.optJSONArray("images")
                // A missing author falls back to "旅人", and take(1) passes its first character
                // alongside the name.
                val name = o.optString("author", "旅人")
                CdPost(
                    o.getInt("id"), name, name.take(1), "", o.optString("avatar"), o.optString("time"), o.optString("community"), o.optString("title"),
                    o.optString("content"), o.optInt("likes"), o.optInt("comments"), currentChar.value, o.optBoolean("is_liked"),
                    (0 until (images?.length() ?: 0)).map { images!!.getString(it) }
                )
            }
            // With reset the list is replaced; otherwise the new posts are appended. For example,
            // 10 posts plus 10 from page 2 give 20.
            posts.value = if (reset) loaded else posts.value + loaded
            // page and hasMore change only inside the success branch.
            page.intValue = pageNum
            // A missing has_more counts as no further pages.
            hasMore.value = data.optBoolean("has_more", false)
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        loading.value = false
    }
}

// 团子角色，按人气排好；当前角色不在列表里时选第一个
suspend fun loadChars(context: Context, chars: MutableState<List<CdChar>>, currentChar: MutableState<String>) {
    try {
        // A missing data object or chars array throws, which lands in the catch and leaves the
        // list as it was.
        val arr = JSONObject(ApiClient.post(context, mapOf("action" to "cl_dango_chars"))).getJSONObject("data").getJSONArray("chars")
        chars.value = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            CdChar(o.getString("id"), o.optString("name"), o.optString("emoji"), o.optInt("pop"), o.optString("quote"), o.optString("avatar"))
        }
        // Keeps the pick if it is still in the list, otherwise picks the first id. An empty list
        // gives "", which keeps the screen's effects idle.
        if (chars.value.none { it.id == currentChar.value }) currentChar.value = chars.value.firstOrNull()?.id.orEmpty()
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}

// 原料按类别分组（面粉、馅料、口味）；每组选中的原料不在组里时改选该组第一个
suspend fun loadMaterials(context: Context, matGroups: MutableState<List<Pair<String, List<CdMat>>>>, selKeys: MutableState<List<String>>) {
    try {
        val arr = JSONObject(ApiClient.post(context, mapOf("action" to "cl_dango_materials"))).getJSONObject("data").getJSONArray("materials")
        // groupBy keeps the categories in the order they first appear in the response.
        matGroups.value = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            CdMat(o.getString("key"), o.optString("name"), o.optString("emoji"), o.optString("category"))
        }.groupBy { it.category }.toList()
        // For each group, the previous key is kept if that group still holds it, otherwise the
        // group's first key is used. For example, with previous keys [a, x] and x gone from group
        // 1, the result is [a, first key of group 1]. groupBy only creates groups that hold at
        // least one material, so first() always has an element.
        selKeys.value = matGroups.value.mapIndexed { i, (_, mats) -> selKeys.value.getOrNull(i)?.takeIf { k -> mats.any { it.key == k } } ?: mats.first().key }
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}

// 背包：团子、今日免费次数、今日出炉数与拥有的原料（名称与图标取自原料分组）
internal suspend fun loadBag(
    context: Context, bagItems: MutableState<List<CdBagItem>>, freeRemaining: MutableIntState, todayDrop: MutableIntState,
    matGroups: MutableState<List<Pair<String, List<CdMat>>>>, bagMats: MutableState<List<Triple<String, String, Int>>>,
) {
    try {
        // Any missing data, items or materials array throws to the catch, leaving every field from
        // before in place.
        val data = JSONObject(ApiClient.post(context, mapOf("action" to "cl_dango_bag"))).getJSONObject("data")
        val items = data.getJSONArray("items")
        bagItems.value = (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            CdBagItem(o.getInt("id"), o.optString("emoji", "🍡"), o.optDouble("gain").toFloat(), o.optInt("qty"))
        }
        freeRemaining.intValue = data.optInt("free_remaining")
        todayDrop.intValue = data.optInt("today_drop")
        val mats = data.getJSONArray("materials")
        // Flat list of the materials from all groups, used to look up each owned key.
        val all = matGroups.value.flatMap { it.second }
        // A material whose key is not in matGroups is dropped. So loadMaterials has to fill
        // matGroups before this call for owned materials to show, and while matGroups is empty
        // bagMats ends up empty.
        bagMats.value = (0 until mats.length()).mapNotNull { i ->
            val o = mats.getJSONObject(i)
            all.find { it.key == o.optString("key") }?.let { Triple(it.emoji, it.name, o.optInt("qty")) }
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}

// 只重读今日免费次数
suspend fun loadFreeCount(context: Context, freeRemaining: MutableIntState) {
    try {
        // Sends the same request as loadBag but reads only free_remaining, leaving the bag and
        // materials as they are.
        freeRemaining.intValue = JSONObject(ApiClient.post(context, mapOf("action" to "cl_dango_bag"))).getJSONObject("data").optInt("free_remaining")
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}

// 点亮星光的角色，以及当前角色的奖励领过没有
private suspend fun loadStarlight(context: Context, currentChar: MutableState<String>, litSlugs: MutableState<Set<String>>, starClaimed: MutableState<Boolean>) {
    try {
        // Sends the picked id as slug. The reply's lit list covers all characters, while claimed
        // refers only to this one.
        val data = JSONObject(ApiClient.post(context, mapOf("action" to "cl_starlight_status", "slug" to currentChar.value))).getJSONObject("data")
        val lit = data.getJSONArray("lit")
        // The set is replaced as a whole, not merged with the previous one.
        litSlugs.value = (0 until lit.length()).map { lit.getString(it) }.toSet()
        starClaimed.value = data.optBoolean("claimed")
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
