/*
 * Builds the community screen: a scrolling list of posts filtered by community and topic, loaded
 * page by page through ApiClient as JSON. Changing selectedCommunity reloads the topic chips and
 * resets the feed, and changing selectedTopic resets the feed. Scrolling calls loadFeed(false),
 * which is guarded by the shared isLoading and hasMore flags. Community avatars are fetched once
 * for the entry tabs. A post detail, the Yumemi, Madoka and CLANNAD homes and a community building
 * scene are drawn as overlays, each driven by its own state holder and cleared by its onBack or
 * onClose callback; a stage-note jump also opens the CLANNAD home. The 发布 button opens the
 * publish sheet (a dynamic post or a work), and a publish reloads the feed.
 */
package com.dorvaza.stardust_story

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.json.JSONObject

// ========== 主屏幕 ==========
@Composable
fun CommunityScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Coroutines launched from this scope, such as feed loads and likes, are tied to the
    // composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // ── 筛选状态 ──────────────────────────────────────────────────────────────
    val selectedCommunityState = remember { mutableStateOf("all") }
    var selectedCommunity by selectedCommunityState
    // An empty string means no topic filter, so the feed shows every topic in the community.
    val selectedTopicState = remember { mutableStateOf("") }
    var selectedTopic by selectedTopicState
    var availableTopics by remember { mutableStateOf<List<String>>(emptyList()) }

    // ── 帖子列表 ──────────────────────────────────────────────────────────────
    val posts = remember { mutableStateOf<List<CommunityPost>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // Pages are 1-based, and a reset sets the page back to 1 before the request reads it.
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }

    // ── 帖子详情弹出 ──────────────────────────────────────────────────────────
    val selectedPostId = remember { mutableStateOf<Int?>(null) }
    val showPublish = remember { mutableStateOf(false) }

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
    val selectedEntryState = remember { mutableStateOf<CommunityEntry?>(null) }
    var selectedEntry by selectedEntryState

    val showClHome = remember { mutableStateOf(false) }
    val showYumemi = remember { mutableStateOf(false) }
    val showMadoka = remember { mutableStateOf(false) }

    // Like animeTabs, this list is rebuilt on every recomposition rather than remembered.
    val communityEntries = listOf(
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

    // 筛选变化时重置
    LaunchedEffect(selectedCommunity, selectedTopic) {
        // Clears an earlier end-of-list state so scroll-driven loads work again for the new
        // filter. Selecting a community clears the topic in the same event, so both keys change
        // together and the effect restarts once.
        hasMore.value = true
        loadFeed(scope, isLoading, hasMore, context, page, selectedCommunityState, selectedTopicState, posts, true)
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
                loadFeed(scope, isLoading, hasMore, context, page, selectedCommunityState, selectedTopicState, posts, false)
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
                CommunityTabRow(animeTabs, selectedCommunityState, selectedTopicState)
            }

            // ── 社区入口 ──────────────────────────────────────────────────────
            item { CommunityEntriesRow(communityEntries, { showMadoka.value = true }, showClHome, showYumemi, selectedEntryState, communityAvatars)(this) }

            // ── 筛选器 ────────────────────────────────────────────────────────
            item {
                CommunityFilters(topics = availableTopics, selectedTopic = selectedTopicState)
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
                    CommunityPostCard(
                        post = post,
                        onClick = { selectedPostId.value = post.id },
                        onLikeClick = {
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
                                        // without reloading the feed. The heart flips and the
                                        // count of this row's post moves one up or down with it.
                                        posts.value = posts.value.toMutableList().apply {
                                            set(idx, post.copy(likes = post.likes + if (post.isLiked) -1 else 1, isLiked = !post.isLiked))
                                        }
                                    }
                                } catch (_: Exception) {}
                            }
                        },
                        onFavClick = {
                            // 本地先切换收藏，再通知服务器
                            posts.value = posts.value.map { if (it.id == post.id) it.copy(isFavorited = !it.isFavorited) else it }
                            scope.launch { try { ApiClient.toggleFavorite(context, post.id) } catch (_: Exception) {} }
                        },
                        onShareClick = SharePostAction(context, YumemiPost(post.id, post.title, post.content, post.author, post.avatar ?: "", post.time, post.likes, post.comments, false, post.isLiked, post.isFavorited))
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

        // ── 发布按钮与发布面板（发布成功后刷新列表） ─────────────────────
        Text("✏️ 发布", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp).clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(pinkLight, purple))).bouncyClickable { showPublish.value = true }.padding(horizontal = 18.dp, vertical = 10.dp))
        if (showPublish.value) PublishBottomSheet(onDismiss = { showPublish.value = false }, onSuccess = {
            showPublish.value = false
            loadFeed(scope, isLoading, hasMore, context, page, selectedCommunityState, selectedTopicState, posts, true)
        })

        // ── 帖子详情（原样复用 PostDetailScreen） ─────────────────────────
        selectedPostId.value?.let { postId ->
            val selectedPost = posts.value.find { it.id == postId }
            // The post is looked up by id in the current list, so nothing is drawn if it is no
            // longer there, even though selectedPostId stays set.
            if (selectedPost != null) {
                // Only the fields FeedPost accepts are copied; time, community and images are
                // not passed to the detail view.
                PostDetailScreen(
                    post = FeedPost(
                        id = selectedPost.id, title = selectedPost.title, content = selectedPost.content,
                        likes = selectedPost.likes, comments = selectedPost.comments,
                        author = selectedPost.author, avatar = selectedPost.avatar,
                        topic = selectedPost.topic,
                    ),
                    feedKey = "posts",
                    onClose = { selectedPostId.value = null }
                )
            }
        }
    }

    // ── Yumemi 主页 ────────────────────────────────────────────────
    if (showYumemi.value) {
        YumemiCommunityHomeScreen(onBack = { showYumemi.value = false })
    }
    if (showMadoka.value) {
        MadokaHomeScreen(onBack = { showMadoka.value = false })
    }

    // ── CLANNAD 主页（舞台剧笔记、回忆和角色小窝的跳转也从这里打开）──
    LaunchedEffect(jumpStageId.intValue) { if (jumpStageId.intValue > 0) showClHome.value = true }
    LaunchedEffect(jumpMemoryId.intValue) { if (jumpMemoryId.intValue > 0) showClHome.value = true }
    LaunchedEffect(jumpCharId.value) { if (jumpCharId.value.isNotEmpty()) showClHome.value = true }
    if (showClHome.value) {
        ClCommunityHomeScreen(onBack = { showClHome.value = false })
    }

    // ── 社区场景 ──────────────────────────────────────────────────────────
    selectedEntry?.let { entry ->
        CommunityBuildingScreen(
            title = entry.name,
            icon = entry.emoji,
            iconBrush = entry.bg,
            back = { selectedEntry = null }
        )
    }
}

/*
 * Renders one community post as a tappable card: an author header, an optional title, up to three
 * lines of body text, up to two images, up to two topic chips and an action row. The composable
 * holds no state of its own. Every visual toggle, such as the filled heart or star, is read from
 * the post on each recomposition. Each tap is reported to the caller through one of four
 * callbacks, so the caller must supply an updated post for likes or favourites to change on
 * screen.
 */
@Composable
fun CommunityPostCard(post: CommunityPost, onClick: () -> Unit, onLikeClick: () -> Unit, onFavClick: () -> Unit, onShareClick: () -> Unit) {
    // Modifier order matters here. The outer 22dp/6dp padding comes before the shadow and clip, so
    // it acts as a margin outside the white card and is not clickable. The inner 16dp padding
    // comes after bouncyClickable, so the whole card interior, padding included, responds to a tap
    // with onClick.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 6.dp).shadow(elevation = 6.dp, shape = RoundedCornerShape(24.dp), spotColor = purple.copy(alpha = 0.08f)).clip(RoundedCornerShape(24.dp)).background(Color.White).bouncyClickable(0.98f, onClick).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SmartAvatar(post.avatar, Modifier.size(38.dp).clip(RoundedCornerShape(13.dp)), Brush.linearGradient(colors = listOf(Color(0xFFD6C8FF), Color(0xFFA78BFA))), 16)
            Spacer(modifier = Modifier.width(10.dp))
            // The weight(1f) makes the name and time column take all leftover width, which pushes
            // the dots text against the card's end edge.
            Column(modifier = Modifier.weight(1f)) { Text(text = post.author, color = ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold); Text(text = post.time, color = muted, fontSize = 10.5.sp, fontWeight = FontWeight.Medium) }
            // The dots are plain text with no click handler of their own, so a tap on them falls
            // through to the card's onClick.
            Text(text = "···", color = Color(0xFFC4BFD6), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The title and its 6dp gap are skipped together when the title is empty, so untitled
        // posts start directly with the body text.
        if (post.title.isNotEmpty()) { Text(text = post.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp); Spacer(modifier = Modifier.height(6.dp)) }
        // The body is capped at three lines and truncated with an ellipsis; the full text is left
        // to whatever onClick opens.
        Text(text = post.content, color = ink2, fontSize = 13.sp, lineHeight = 20.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
        if (post.images.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            // A single image spans the full width at 140dp. With two or more images, only the
            // first two are drawn side by side at 110dp, splitting the width equally through
            // weight(1f), and any further images are not shown on the card.
            if (post.images.size == 1) { val imgModel = post.images[0]; AsyncImage(model = imgModel, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(16.dp))) }
            else { Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { post.images.take(2).forEach { imgModel -> AsyncImage(model = imgModel, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.weight(1f).height(110.dp).clip(RoundedCornerShape(16.dp))) } } }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Tags are rebuilt on every recomposition from the comma-separated topic string.
        val tags = mutableListOf<String>()
        val topic = post.topic
        // The literal string "null" is rejected both for the whole field and for each part.
        // Missing hashes are added and parts that already start with one are kept as they are. For
        // example, "a, #b,,null" yields #a and #b.
        if (!topic.isNullOrEmpty() && topic != "null") { for (part in topic.split(",")) { val trimmed = part.trim(); if (trimmed.isNotEmpty() && trimmed != "null") tags.add(if (trimmed.startsWith("#")) trimmed else "#$trimmed") } }
        // Without usable topics, fall back to a tag named after the post's community
        if (tags.isEmpty()) tags.add("#${when(post.community) { "madoka" -> "魔法少女小圆"; "clannad" -> "CLANNAD"; "planetaria" -> "星之梦"; else -> "星尘物语" }}")
        // Only the first two tags become chips, so a topic list of any length keeps the row to one
        // line of two chips at most.
        Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { tags.take(2).forEach { tag -> Box(modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFF2EFFC)).padding(horizontal = 8.dp, vertical = 4.dp)) { Text(text = tag, color = violet, fontSize = 10.5.sp, fontWeight = FontWeight.Bold) } } }
        Spacer(modifier = Modifier.height(12.dp))
        // SpaceBetween spreads the four actions evenly across the full width. The 10dp top padding
        // adds to the 12dp spacer above it.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // When the post is liked, the icon switches to the filled heart and both the icon and
            // the count turn pink. The count shown is post.likes as given, with no local
            // increment.
            Row(modifier = Modifier.bouncyClickable(0.85f, onLikeClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, contentDescription = "点赞", modifier = Modifier.size(16.dp), tint = if (post.isLiked) pink else muted); Spacer(modifier = Modifier.width(6.dp)); Text(text = "${post.likes}", color = if (post.isLiked) pink else muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
            // The comment action reuses the card's onClick rather than a separate callback, so
            // tapping it does the same thing as tapping the card.
            Row(modifier = Modifier.bouncyClickable(0.85f, onClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.Outlined.ChatBubbleOutline, contentDescription = "评论", modifier = Modifier.size(16.dp), tint = muted); Spacer(modifier = Modifier.width(6.dp)); Text(text = "${post.comments}", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
            // The favourite state swaps the star icon, changes the icon and label to the same
            // orange tint, and replaces the label text itself.
            Row(modifier = Modifier.bouncyClickable(0.85f, onFavClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = if (post.isFavorited) Icons.Filled.Star else Icons.Outlined.StarBorder, contentDescription = "收藏", modifier = Modifier.size(16.dp), tint = if (post.isFavorited) Color(0xFFFFB067) else muted); Spacer(modifier = Modifier.width(6.dp)); Text(text = if (post.isFavorited) "已藏" else "收藏", color = if (post.isFavorited) Color(0xFFFFB067) else muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
            // Share has no state of its own, so its icon and label are always muted and it only
            // forwards the tap to onShareClick.
            Row(modifier = Modifier.bouncyClickable(0.85f, onShareClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.Outlined.Share, contentDescription = "分享", modifier = Modifier.size(16.dp), tint = muted); Spacer(modifier = Modifier.width(6.dp)); Text(text = "分享", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
        }
    }
}

/*
 * Draws a full-screen placeholder for a section that is still being built: a top bar with a back
 * button and the title, then a centered block with the caller's icon on a gradient tile, the title
 * again, a status badge, a message and three pulsing dots. Both the system back gesture and the
 * on-screen button call the same back lambda, so the caller decides where navigation goes. One
 * infinite transition feeds a single alpha value to all three dots.
 */
@Composable
private fun CommunityBuildingScreen(
    title: String,
    icon: String,
    iconBrush: Brush,
    back: () -> Unit,
) {
    // Pulsing alpha shared by the three progress dots
    val transition = rememberInfiniteTransition(label = "build")
    // Alpha moves from 0.35 to 1 over 1600 ms, then reverses, so one full fade cycle takes 3200
    // ms. Reading the value during composition recomposes the dots on every frame.
    val dots = transition.animateFloat(
        0.35f,
        1f,
        infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "alpha",
    )

    // Catches the system back press for as long as this screen is in composition, so it leaves
    // through the same callback as the button.
    BackHandler(onBack = back)

    // Background comes before the status-bar padding, so the fill extends behind the status bar
    // while the content starts below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clipping comes before the white background, so the fill takes the rounded 12 dp
            // shape.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .bouncyClickable(0.9f) { back() },
                contentAlignment = Alignment.Center,
            ) {
                // The content description is the label that accessibility services read for this
                // icon-only button.
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), tint = ink2)
            }
            Spacer(Modifier.width(12.dp))
            Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }

        // Weight 1 gives this box all the height left under the top bar, so the content is
        // centered in that space rather than in the whole screen.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(horizontal = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The shadow is applied before the clip so it draws outside the tile instead of
                // being cut off. Both use the same 34 dp shape, so the shadow's corners match the
                // tile's.
                Box(
                    modifier = Modifier
                        .size(104.dp)
                        .shadow(18.dp, RoundedCornerShape(34.dp), spotColor = purple.copy(alpha = 0.35f))
                        .clip(RoundedCornerShape(34.dp))
                        .background(iconBrush),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is drawn as text, so any string the caller passes is shown at 48
                    // sp.
                    Text(icon, fontSize = 48.sp)
                }
                Spacer(Modifier.height(22.dp))
                Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp)
                Spacer(Modifier.height(10.dp))
                // Padding comes after the background, so the tinted pill also covers the inner
                // spacing around the badge text.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF5F2FB))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("🛠", fontSize = 12.sp)
                    Spacer(Modifier.width(5.dp))
                    Text("正在努力建设中", color = violet, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(20.dp))
                // The explicit line break and center alignment keep the message as two centered
                // lines.
                Text(
                    "这里还在施工中，我们正一砖一瓦地把它建起来——\n等它开门的那天，一定会第一个通知你 ✦",
                    color = muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 23.sp,
                )
                Spacer(Modifier.height(26.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // All three dots read the same alpha value, so they fade together rather than
                    // one after another.
                    repeat(3) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(pink.copy(alpha = dots.value)),
                        )
                    }
                }
            }
        }
    }
}

/**
 * This accessor and the ones below only unwrap or set a single holder's value or intValue, with no
 * other logic.
 */
private fun readSelectedCommunity(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun readSelectedTopic(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun readStringList(state: androidx.compose.runtime.MutableState<List<String>>) = state.value

private fun readPosts(state: androidx.compose.runtime.MutableState<List<CommunityPost>>) = state.value

private fun readIsLoading(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeIsLoading(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPage(state: androidx.compose.runtime.MutableIntState) = state.intValue

private fun readHasMore(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeHasMore(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNullableInt(state: androidx.compose.runtime.MutableState<Int?>) = state.value

private fun readEntry(state: androidx.compose.runtime.MutableState<CommunityEntry>) = state.value

private fun readStringMap(state: androidx.compose.runtime.MutableState<Map<String, String>>) = state.value

private fun readFlagFirst(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeFlagFirst(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagSecond(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeFlagSecond(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Loads one page of the community feed; a refresh restarts at page 1 and replaces the list,
// otherwise new posts not already shown are appended.
private fun loadFeed(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: android.content.Context,
    page: MutableIntState,
    selectedCommunity: MutableState<String>,
    selectedTopic: MutableState<String>,
    posts: MutableState<List<CommunityPost>>,
    isRefresh: Boolean
) {
    // Refresh is blocked only by a running load; load-more also stops once the server has reported
    // no further pages, so with hasMore false a refresh still runs.
    if (isLoading.value || (!isRefresh && !hasMore.value)) return

    // Set before the launch, so a second call in the same frame already sees the load running.
    isLoading.value = true
    scope.launch {
        try {
            // A refresh ignores the stored page and always asks for page 1.
            val currentPage = if (isRefresh) 1 else page.intValue
            val response = ApiClient.getCommunityFeed(
                context, selectedCommunity.value, selectedTopic.value, currentPage
            )
            val json = JSONObject(response)
            // A missing or false success flag leaves posts, page and hasMore untouched; only
            // isLoading is reset, in finally.
            if (json.optBoolean("success")) {
                val data = json.getJSONObject("data")
                val arr = data.optJSONArray("posts")
                val newPosts = mutableListOf<CommunityPost>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // getJSONObject and getInt throw on a missing or mistyped field, which
                        // sends control to the catch, so one bad post discards the whole page.
                        val obj = arr.getJSONObject(i)
                        val images = mutableListOf<String>()
                        val imgs = obj.optJSONArray("images")
                        // A post without an images array gets an empty list.
                        if (imgs != null) for (j in 0 until imgs.length()) images.add(imgs.getString(j))
                        newPosts.add(
                            CommunityPost(
                                id = obj.getInt("id"),
                                title = obj.optString("title", ""),
                                content = obj.optString("content", ""),
                                author = obj.optString("author", ""),
                                avatar = obj.optString("avatar", ""),
                                time = obj.optString("time", ""),
                                likes = obj.optInt("likes", 0),
                                comments = obj.optInt("comments", 0),
                                isLiked = obj.optBoolean("is_liked", false),
                                isFavorited = obj.optBoolean("is_favorited", false),
                                images = images,
                                topic = obj.optString("topic", ""),
                                community = obj.optString("community", "")
                            )
                        )
                    }
                }
                if (isRefresh) {
                    posts.value = newPosts
                    // Page 1 has just been loaded, so the next load-more requests page 2.
                    page.intValue = 2
                } else {
                    // Dedupes by id: with ids {1,2,3} shown and a page returning 3 and 4, only 4
                    // is appended, and page still advances even if every post was a duplicate.
                    val existing = posts.value.map { it.id }.toSet()
                    posts.value = posts.value + newPosts.filter { it.id !in existing }
                    page.intValue++
                }
                // A missing has_more counts as false and stops load-more until the next refresh.
                hasMore.value = data.optBoolean("has_more", false)
            }
        } catch (e: Exception) {
            // Network and JSON errors both end up here; they show a short toast and leave the feed
            // as it was.
            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success, on failure and on an early success-false reply, so later calls are
            // never blocked by a stale loading flag.
            isLoading.value = false
        }
    }
}
