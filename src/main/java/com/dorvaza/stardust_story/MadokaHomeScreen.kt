/*
 * 魔法少女小圆 (Madoka) community home, drawn over the community screen: the mystic portal (it checks
 * the user's community, logs into the game and sets showGameHall) and the module tiles that open
 * the all-posts overlay (paged madoka_feed by sort, with like, favourite, share and the post
 * detail), the arena board, the characters, the CP star map and the doujin works.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal val madokaBg = Color(0xFFFFF6FA)

@Composable
fun MadokaHomeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isCheckingAuth = remember { mutableStateOf(false) }
    // 枫华命途大厅：身份校验通过后置 true，大厅画在这里并以它开关
    val showGameHall = remember { mutableStateOf(false) }
    val showAllPosts = remember { mutableStateOf(false) }
    val showBattle = remember { mutableStateOf(false) }
    val showCharacters = remember { mutableStateOf(false) }
    val showCpStars = remember { mutableStateOf(false) }
    val showDoujin = remember { mutableStateOf(false) }
    val modules = listOf(
        Triple("📝", "全部帖子", showAllPosts),
        Triple("⚔️", "攻略擂台", showBattle),
        Triple("👭", "角色图鉴", showCharacters),
        Triple("✨", "CP星图", showCpStars),
        Triple("📚", "同人作品", showDoujin),
    )

    Box(Modifier.fillMaxSize().background(madokaBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 40.dp)) {
            item { MadokaTopBar("魔法少女小圆", onBack) }
            item { MadokaMysticPortalItem(scope, context, isCheckingAuth, showGameHall) }
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    modules.forEach { (icon, name, shown) ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(Color.White)
                                .bouncyClickable { shown.value = true }.padding(vertical = 14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(icon, fontSize = 24.sp)
                            Text(name, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        if (showAllPosts.value) MadokaAllPostsOverlay(context, scope) { showAllPosts.value = false }
        if (showGameHall.value) MadokaHallScreen { showGameHall.value = false }
        if (showBattle.value) MadokaBattleScreen { showBattle.value = false }
        if (showCharacters.value) MadokaCharactersScreen { showCharacters.value = false }
        if (showCpStars.value) MadokaCpStarScreen { showCpStars.value = false }
        if (showDoujin.value) MadokaDoujinScreen { showDoujin.value = false }
    }
}

@Composable
internal fun MadokaTopBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = ink, modifier = Modifier.bouncyClickable(onClick = onBack).padding(6.dp))
        Text(title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }
}

// 全部帖子：按排序分页，滑到底部附近时加载下一页
@Composable
private fun MadokaAllPostsOverlay(context: Context, scope: CoroutineScope, onBack: () -> Unit) {
    val posts = remember { mutableStateOf<List<FeedPost>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val page = remember { mutableIntStateOf(1) }
    val currentSort = remember { mutableStateOf("newest") }
    val selectedPostId = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()

    LaunchedEffect(currentSort.value) { loadFeed(scope, isLoading, hasMore, context, page, currentSort, posts, true) }
    LaunchedEffect(listState) {
        AllPostsScrollFilterFlow(snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }, listState)
            .collect(AllPostsLoadCollector(hasMore, isLoading, scope, context, page, currentSort, posts))
    }

    Box(Modifier.fillMaxSize().background(madokaBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), state = listState, contentPadding = PaddingValues(bottom = 40.dp)) {
            item { MadokaTopBar("全部帖子", onBack) }
            item {
                Row(Modifier.padding(horizontal = 22.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("newest" to "最新", "hot" to "最热").forEach { (key, label) ->
                        TopicChip(label, currentSort.value == key, onClick = { currentSort.value = key })
                    }
                }
            }
            items(posts.value.size) { AllPostsItemContent(scope, context, posts, selectedPostId)(this, it) }
            if (!hasMore.value && !isLoading.value) item {
                Text(if (posts.value.isEmpty()) "还没有帖子" else "没有更多帖子了", color = muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(16.dp), textAlign = TextAlign.Center)
            }
        }
        posts.value.find { it.id == selectedPostId.value }?.let { PostDetailScreen(it, "posts") { selectedPostId.value = 0 } }
    }
}

// 加载小圆社区帖子的一页；reset 时从第 1 页重新开始并替换列表
fun loadFeed(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    page: MutableIntState,
    currentSort: MutableState<String>,
    posts: MutableState<List<FeedPost>>,
    reset: Boolean,
) {
    if (isLoading.value) return
    isLoading.value = true
    scope.launch {
        try {
            val currentPage = if (reset) 1 else page.intValue
            val json = JSONObject(ApiClient.getMadokaFeed(context, currentSort.value, currentPage))
            if (json.optBoolean("success")) {
                val data = json.getJSONObject("data")
                val arr = data.optJSONArray("posts")
                val newPosts = (0 until (arr?.length() ?: 0)).map { i -> feedPostFromJson(arr!!.getJSONObject(i)) }
                posts.value = if (reset) newPosts else posts.value + newPosts.filter { p -> posts.value.none { it.id == p.id } }
                page.intValue = currentPage + 1
                hasMore.value = data.optBoolean("has_more", false)
            } else {
                Toast.makeText(context, json.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
        } finally {
            isLoading.value = false
        }
    }
}

internal fun feedPostFromJson(o: JSONObject) = FeedPost(
    id = o.getInt("id"), title = o.optString("title"), content = o.optString("content"),
    likes = o.optInt("likes"), comments = o.optInt("comments"), author = o.optString("author"),
    avatar = o.optString("avatar"), community = o.optString("community"), topic = o.optString("topic"),
    isLiked = o.optBoolean("is_liked"), image = o.optJSONArray("images")?.optString(0)?.takeIf { it.isNotEmpty() },
    time = o.optString("time"), isElite = o.optBoolean("is_elite"), isFavorited = o.optBoolean("is_favorited"),
)
