/*
 * Builds the community screen: a scrolling list of posts filtered by community and topic, loaded
 * page by page through ApiClient as JSON. Changing selectedCommunity reloads the topic chips and
 * resets the feed, and changing selectedTopic resets the feed. Scrolling calls loadFeed(false),
 * which is guarded by the shared isLoading and hasMore flags. Community avatars are fetched once
 * for the entry tabs. A post detail, two community home screens and a community building scene are
 * drawn as overlays, each driven by its own state holder and cleared by its onBack or onClose
 * callback.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

// ========== 主屏幕 ==========
@Composable
fun CommunityScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Coroutines launched from this scope, such as feed loads and likes, are tied to the
    // composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // ── 筛选状态 ──────────────────────────────────────────────────────────────
    var selectedCommunity by remember { mutableStateOf("all") }
    // An empty string means no topic filter, so the feed shows every topic in the community.
    var selectedTopic by remember { mutableStateOf("") }
    var availableTopics by remember { mutableStateOf<List<String>>(emptyList()) }

    // ── 帖子列表 ──────────────────────────────────────────────────────────────
    val posts = remember { mutableStateOf<List<CommunityPost>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // Pages are 1-based, and a reset sets the page back to 1 before the request reads it.
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }

    // ── 帖子详情弹出 ──────────────────────────────────────────────────────────
    val selectedPostId = remember { mutableStateOf<Int?>(null) }

    // Maps a community key to an avatar path and starts empty, so tabs render before the request
    // finishes or if it fails.
    val communityAvatars = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // ── 社区 Tab 定义 ─────────────────────────────────────────────────────────
    val animeTabs = listOf(
        AnimeTab("all", "全部", "✨", Color(0xFFF2EDFF), Color(0xFFDCD0FF)),
        AnimeTab("madoka", "魔法少女小圆", "🌙", Color(0xFFFFE9F3), Color(0xFFFFD1E3)),
        AnimeTab("nanoha", "魔法少女奈叶", "💫", Color(0xFFEAF5FF), Color(0xFFCFEBFF)),
        AnimeTab("clannad", "CLANNAD", "🌸", Color(0xFFFFE0EC), Color(0xFFFFB8D4)),
        AnimeTab("sakura", "百变小樱魔术卡", "🃏", Color(0xFFFFF1DA), Color(0xFFFFD9A8)),
        AnimeTab("planetaria", "星之梦", "⭐", Color(0xFFD5E4FF), Color(0xFFA8C4FF)),
    )

    // ── 社区入口 Tab 数据 ──────────────────────────────────────────────────────
    var selectedEntry by remember { mutableStateOf<CommunityEntry?>(null) }

    val showClHome = remember { mutableStateOf(false) }
    val showYumemi = remember { mutableStateOf(false) }

    // Like animeTabs, this list is rebuilt on every recomposition rather than remembered.
    val yumemiEntries = listOf(
        CommunityEntry("madoka", "魔法少女小圆", "🌙",
            Brush.linearGradient(listOf(Color(0xFFFFC8DE), Color(0xFFFF8FB8)))),
        CommunityEntry("nanoha", "魔法少女奈叶", "💫",
            Brush.linearGradient(listOf(Color(0xFF8FD0FF), Color(0xFFC9B6FF)))),
        CommunityEntry("clannad", "CLANNAD", "🌸",
            Brush.linearGradient(listOf(Color(0xFFFFC2D4), Color(0xFFA8DCC6)))),
        CommunityEntry("sakura", "百变小樱魔术卡", "🃏",
            Brush.linearGradient(listOf(Color(0xFFFFD9A8), Color(0xFFFFB0CE)))),
        CommunityEntry("planetaria", "星之梦", "⭐",
            Brush.linearGradient(listOf(Color(0xFFA8C8FF), Color(0xFFC9B6FF)))),
    )

    // ── 加载社区Tab动漫头像 ──
    LaunchedEffect(Unit) {
        try {
            // Runs once per composition of the screen, because the effect is keyed on Unit.
            val avatarResp = ApiClient.post(context, mapOf("action" to "get_community_avatars"), false)
            val json = org.json.JSONObject(avatarResp)
            if (json.optBoolean("success")) {
                val avatars = json.getJSONObject("data").getJSONObject("avatars")
                val map = mutableMapOf<String, String>()
                avatars.keys().forEach { key ->
                    val path = avatars.optString(key, "")
                    // Blank paths are dropped, so every value in the map is non-empty.
                    if (path.isNotEmpty()) map[key] = path
                }
                // The map is replaced only when the response reports success, and any exception
                // leaves the previous map in place.
                communityAvatars.value = map
            }
        } catch (_: Exception) {}
    }

    // ── 加载话题列表（随机取5个）──
    LaunchedEffect(selectedCommunity) {
        try {
            // Keyed on selectedCommunity, so a community switch cancels any running topic request
            // and starts a new one.
            val topicsResp = ApiClient.getCommunityTopics(context, selectedCommunity)
            val json = org.json.JSONObject(topicsResp)
            if (json.optBoolean("success")) {
                val topicsArr = json.getJSONObject("data").optJSONArray("topics")
                val topicList = mutableListOf<String>()
                topicsArr?.let { arr ->
                    for (i in 0 until arr.length()) topicList.add(arr.getString(i))
                }
                // 随机打乱后取5个
                availableTopics = topicList.shuffled().take(5)
                // 如果当前选中话题不在新列表中，重置为"全部"
                if (selectedTopic.isNotEmpty() && selectedTopic !in availableTopics) {
                    // Falling back to "" changes selectedTopic, which restarts the feed effect for
                    // the new filter.
                    selectedTopic = ""
                }
            }
        } catch (_: Exception) {}
    }

    // ── 加载帖子 ──────────────────────────────────────────────────────────────
    fun loadFeed(reset: Boolean) {
        // Returns whenever a request is in flight, whether or not reset is set. Without reset, it
        // also returns once hasMore is false, so repeated scroll events do not pile up requests.
        if (isLoading.value || (!hasMore.value && !reset)) return
        isLoading.value = true
        if (reset) { page.intValue = 1 }
        scope.launch {
            try {
                val feedResp = ApiClient.getCommunityFeed(context, selectedCommunity, selectedTopic, page.intValue)
                val json = org.json.JSONObject(feedResp)
                if (json.optBoolean("success")) {
                    val dataObj = json.getJSONObject("data")
                    // A missing posts array counts as an empty page, which later makes hasMore
                    // false.
                    val newPosts = dataObj.optJSONArray("posts") ?: org.json.JSONArray()
                    val perPage = dataObj.optInt("per_page", 20)

                    val parsed = mutableListOf<CommunityPost>()
                    for (i in 0 until newPosts.length()) {
                        val obj = newPosts.getJSONObject(i)
                        // Missing fields fall back to defaults: empty text, zero counts, a
                        // placeholder author name and emoji. A has_image value above 0 becomes
                        // true.
                        parsed.add(CommunityPost(
                            id = obj.optInt("id"),
                            title = obj.optString("title", ""),
                            content = obj.optString("content", ""),
                            author = obj.optString("author", "匿名星旅者"),
                            avatar = obj.optString("avatar", "🌟"),
                            likes = obj.optInt("likes"),
                            comments = obj.optInt("comments"),
                            timeAgo = obj.optString("time_ago", ""),
                            community = obj.optString("community", ""),
                            topic = obj.optString("topic", ""),
                            hasImage = obj.optInt("has_image", 0) > 0,
                        ))
                    }

                    // A reset replaces the list with this page, and any other load appends to the
                    // existing posts.
                    posts.value = if (reset) parsed else posts.value + parsed
                    // This is a short-page check: with per_page 20, a page of 20 keeps hasMore
                    // true, while 7 posts sets it false. A response without per_page is compared
                    // against 20.
                    hasMore.value = newPosts.length() >= perPage
                }
            } catch (_: Exception) {}
            finally {
                // Cleared in finally, so a network or JSON failure cannot leave the flag stuck and
                // block every later load.
                isLoading.value = false
            }
        }
    }

    // 筛选变化时重置
    LaunchedEffect(selectedCommunity, selectedTopic) {
        // Clears an earlier end-of-list state so scroll-driven loads work again for the new
        // filter. Selecting a community clears the topic in the same event, so both keys change
        // together and the effect restarts once.
        hasMore.value = true
        loadFeed(true)
    }

    // ── 底部滚动加载更多 ──────────────────────────────────────────────────────
    val listState = rememberLazyListState()
    LaunchedEffect(listState) {
        // Emits the index of the last visible row. distinctUntilChanged passes only changes to
        // that index, and the null filter skips frames with no visible rows. Any new index calls
        // loadFeed(false), not just reaching the bottom; the guard in loadFeed turns the call into
        // a no-op while loading or when no pages remain.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .distinctUntilChanged()
            .filter { it != null }
            .collect {
                loadFeed(false)
            }
    }

    // The Box lets the post detail draw over the list while the list keeps its scroll state.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
    ) {
        // The 100dp bottom padding keeps the footer row above whatever sits at the bottom of the
        // screen.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            // ── 顶部 Header ──────────────────────────────────────────────────
            item { CommunityHeader() }

            // ── 社区 Tab ──────────────────────────────────────────────────────
            item {
                // Picking a community also clears the topic, so the feed is not filtered by a
                // topic from the previous community.
                CommunityTabs(
                    tabs = animeTabs,
                    selectedCommunity = selectedCommunity,
                    onSelect = {
                        selectedCommunity = it
                        selectedTopic = ""
                    }
                )
            }

            // ── 社区入口 ──────────────────────────────────────────────────────
            item { CommunityLocationTabs(entries = yumemiEntries, onBack = onBack, onEntryClick = { selectedEntry = it }, onClHomeClick = { showClHome.value = true }, onYumemiClick = { showYumemi.value = true }, communityAvatars = communityAvatars.value) }

            // ── 筛选器 ────────────────────────────────────────────────────────
            item {
                CommunityFilters(
                    topics = availableTopics,
                    selectedTopic = selectedTopic,
                    onTopicSelect = { selectedTopic = it }
                )
            }

            // ── 帖子列表 ──────────────────────────────────────────────────────
            if (posts.value.isEmpty() && isLoading.value) {
                // 首次加载中
                item {
                    // Shown only while the first page is loading and no posts are held yet; later
                    // pages use the footer row instead.
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp).padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🎲", fontSize = 64.sp)
                            Spacer(modifier = Modifier.height(12.dp))
                            Text("帖子加载中...", fontSize = 14.sp, color = Color.Gray, textAlign = TextAlign.Center, lineHeight = 22.sp)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text("敬请期待更多精彩内容 🌟", fontSize = 12.sp, color = Color.Gray.copy(alpha = 0.5f), textAlign = TextAlign.Center)
                        }
                    }
                }
            } else if (posts.value.isEmpty() && !isLoading.value) {
                // 空数据
                item {
                    // Also shown after a failed or empty first load, since both end with no posts
                    // and isLoading false.
                    YumemiEmptyView()
                }
            } else {
                // The post list is shown whenever it is non-empty, even while a reset request is
                // still loading.
                items(posts.value) { post ->
                    PostCard(
                        post = post,
                        onClick = { selectedPostId.value = post.id },
                        onLike = {
                            scope.launch {
                                try {
                                    // The local count changes only if toggleLike returns without
                                    // throwing; an exception skips the update.
                                    ApiClient.toggleLike(context, post.id)
                                    // 本地更新赞数（不刷新整个列表）
                                    val idx = posts.value.indexOfFirst { post.id == it.id }
                                    if (idx >= 0) {
                                        // Replaces one element of a copied list and assigns it
                                        // back, so the new list value triggers recomposition
                                        // without reloading the feed. The new count is based on
                                        // the likes captured in this row's post.
                                        posts.value = posts.value.toMutableList().apply {
                                            set(idx, post.copy(likes = post.likes + 1))
                                        }
                                    }
                                } catch (_: Exception) {}
                            }
                        }
                    )
                }

                // 加载更多指示
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        when {
                            // Loading takes priority, then a blank spacer while more pages may
                            // exist, and the end-of-list text only once hasMore is false.
                            isLoading.value -> {
                                Text("加载中...", fontSize = 13.sp, color = Color.Gray)
                            }
                            hasMore.value -> Spacer(modifier = Modifier.height(20.dp))
                            else -> {
                                Text("没有更多帖子了", fontSize = 12.sp, color = Color.LightGray)
                            }
                        }
                    }
                }
            }
        }

        // ── 帖子详情（原样复用 PostDetailScreen） ─────────────────────────
        selectedPostId.value?.let { postId ->
            val selectedPost = posts.value.find { it.id == postId }
            // The post is looked up by id in the current list, so nothing is drawn if it is no
            // longer there, even though selectedPostId stays set.
            if (selectedPost != null) {
                // Only the fields FeedPost accepts are copied; timeAgo, community and hasImage are
                // not passed to the detail view.
                PostDetailScreen(
                    post = FeedPost(
                        id = selectedPost.id, title = selectedPost.title, content = selectedPost.content,
                        likes = selectedPost.likes, comments = selectedPost.comments,
                        username = selectedPost.author, avatar = selectedPost.avatar,
                        topic = selectedPost.topic,
                    ),
                    feedKey = "posts",
                    onClose = { selectedPostId.value = null }
                )
            }
        }
    }

    // ── CL家园详情页 ──────────────────────────────────────────────
    if (showClHome.value) {
        // Drawn after the Box, so this screen sits on top of the feed until its onBack clears the
        // flag.
        ClCommunityHomeScreen(
            onBack = { showClHome.value = false }
        )
    }

    // ── Yumemi 主页 ────────────────────────────────────────────────
    if (showYumemi.value) {
        // Composed after the CL home screen, so if both flags are true this one draws above it.
        YumemiCommunityHomeScreen(
            onBack = { showYumemi.value = false }
        )
    }

    // ── 社区场景 ──────────────────────────────────────────────────────────
    selectedEntry?.let { entry ->
        CommunityBuildingScreen(
            communityName = entry.name,
            communityEmoji = entry.emoji,
            gradient = entry.bg,
            onBack = { selectedEntry = null }
        )
    }
}
