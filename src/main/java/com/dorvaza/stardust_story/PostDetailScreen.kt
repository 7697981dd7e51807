/*
 * The post detail that the community feed and other screens open over themselves: the post (one
 * opened by its id alone is first loaded from the server), its main comments paged on scroll, and
 * an input bar with the emoji panel. feedKey is the post's source type on the server ("posts",
 * "madoka_doujin", …) and goes with every comment sent. A comment's reply action makes it the
 * reply target of the bar; a tap on a comment opens its replies in a bottom sheet, paged on
 * scroll, where replies are sent with submitSubComment.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PostDetailScreen(post: FeedPost, feedKey: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // 只带 id 打开的帖子（我的作品、我的评论、通知、热门话题）先从服务器取回；列表里打开的帖子和同人作品按给定的显示
    val shown = remember(post) { mutableStateOf(post) }
    // Keyed on post, so a different post passed in triggers a new fetch. The remembered shown
    // state is also reset to that post.
    LaunchedEffect(post) {
        // The post is treated as opened by its id alone when it equals a FeedPost built from that
        // id with empty strings and zero counts. The doujin feed is never fetched.
        if (post != FeedPost(post.id, "", "", 0, 0, "", "") || feedKey == "madoka_doujin") return@LaunchedEffect
        try {
            // A failed request or a reply without success leaves the given post shown; exceptions
            // are swallowed.
            val json = JSONObject(ApiClient.getPostDetail(context, post.id, feedKey))
            // The replacement keeps the same id, so the comment loading below, keyed on post.id,
            // does not run again.
            if (json.optBoolean("success")) shown.value = feedPostFromJson(json.getJSONObject("data").getJSONObject("post"))
        } catch (_: Exception) {}
    }
    PostDetailContent(shown.value, feedKey, onClose)
}

@Composable
private fun PostDetailContent(post: FeedPost, feedKey: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    val comments = remember { mutableStateOf<List<Comment>>(emptyList()) }
    // Starts from the post's own count and is overwritten by the "total" of each page that loads.
    val total = remember { mutableIntStateOf(post.comments) }
    // The last page that loaded successfully; the scroll loader asks for this value plus one.
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }

    val inputText = remember { mutableStateOf("") }
    val replyTarget = remember { mutableStateOf<Comment?>(null) }
    val selectedMainComment = remember { mutableStateOf<Comment?>(null) }
    val showSubSheet = remember { mutableStateOf(false) }
    // 头像点开的用户名片
    val selectedUserProfile = remember { mutableStateOf<SelectedUserProfile?>(null) }
    val showEmojiPanel = remember { mutableStateOf(false) }
    val emojiCategories = remember { mutableStateOf<List<EmojiCategory>>(emptyList()) }
    // Flattens every category into one keyword-to-value map for EmojiText. When two categories
    // share a keyword, associate keeps the later one. The map is rebuilt only when the category
    // list changes.
    val allEmojiMap = remember(emojiCategories.value) { emojiCategories.value.flatMap { it.items.entries }.associate { it.key to it.value } }
    val listState = rememberLazyListState()

    BackHandler(onBack = onClose)

    // 首次加载评论和表情
    LaunchedEffect(post.id) {
        // Comments load before emojis. If the emoji request fails, the category list stays empty
        // and the emoji panel never opens.
        loadMainComments(context, post.id, 1, page, hasMore, isLoading, total, comments)
        try {
            emojiCategories.value = emojiCategoriesOf(ApiClient.getEmojis(context))
        } catch (_: Exception) {}
    }

    // 滑到底部附近时加载下一页评论
    LaunchedEffect(listState) {
        // Each distinct last-visible index that passes CommentPageFilterFlow can request the next
        // page. The hasMore and isLoading checks stop a second request while one is in flight and
        // stop paging after the last page.
        CommentPageFilterFlow(snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.distinctUntilChanged(), listState).collect {
            if (hasMore.value && !isLoading.value) loadMainComments(context, post.id, page.intValue + 1, page, hasMore, isLoading, total, comments)
        }
    }

    fun send() {
        // The reply target is read at tap time, before the coroutine starts; the text is read when
        // the request is built.
        val target = replyTarget.value
        scope.launch {
            try {
                // A null target id sends a top-level comment, and a non-null id sends a reply to
                // that comment. feedKey tells the server which source the post belongs to.
                val json = JSONObject(ApiClient.addPostComment(context, post.id, inputText.value, target?.id, feedKey))
                if (json.optBoolean("success")) {
                    Toast.makeText(context, if (target == null) "评论成功" else "回复成功", Toast.LENGTH_SHORT).show()
                    inputText.value = ""
                    replyTarget.value = null
                    showEmojiPanel.value = false
                    // Reloading page 1 replaces the list, so the new comment and the server's
                    // total appear, and paging restarts from page 1.
                    loadMainComments(context, post.id, 1, page, hasMore, isLoading, total, comments)
                } else {
                    // On failure the input and the reply target are kept, so the user can resend.
                    Toast.makeText(context, json.optString("message", "评论失败"), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(bgColor).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).bouncyClickable(0.9f, onClose),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), tint = ink2) }
            Spacer(modifier = Modifier.width(12.dp))
            Text("帖子详情", color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }

        // Item order is post card, header, one row per comment, then the footer. The footer is the
        // last index the scroll loader sees.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SmartAvatar(post.avatar, Modifier.size(38.dp).clip(RoundedCornerShape(13.dp)), Brush.linearGradient(listOf(Color(0xFFD6C8FF), Color(0xFFA78BFA))), 16)
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text(post.author, color = ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                            if (post.time.isNotEmpty()) Text(post.time, color = muted, fontSize = 10.5.sp)
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    if (post.title.isNotEmpty()) {
                        Text(post.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 22.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    EmojiText(post.content, allEmojiMap, fontSize = 14.sp, color = ink2, lineHeight = 22.sp)
                    // Both null and empty mean no image.
                    if (!post.image.isNullOrEmpty()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        AsyncImage(model = post.image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(16.dp)))
                    }
                    if (!post.topic.isNullOrEmpty()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text("#${post.topic}", color = violet, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Uses total rather than post.comments, so the count follows every reload.
                    Text("${post.likes} 赞 · ${total.intValue} 评论", color = muted, fontSize = 12.sp)
                }
            }
            item { Text("全部评论 ${total.intValue}", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 6.dp)) }
            // Each row gets the state holders it may change: the reply target and input text for
            // replying, the selected comment and sheet flag for opening replies, and the profile
            // for the avatar card.
            items(comments.value.size) { index ->
                with(CommentItemContent(comments.value, allEmojiMap, focusManager, replyTarget, inputText, selectedMainComment, showSubSheet, selectedUserProfile)) { Content(index) }
            }
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                    // Loading is checked first. When more pages remain and nothing is loading,
                    // none of the branches match and the footer stays blank.
                    when {
                        isLoading.value -> Text("加载中...", fontSize = 13.sp, color = Color.Gray)
                        comments.value.isEmpty() -> Text("还没有评论，快来抢沙发吧~", fontSize = 12.sp, color = muted)
                        !hasMore.value -> Text("没有更多评论了", fontSize = 12.sp, color = Color.LightGray)
                    }
                }
            }
        }

        // The hint names the reply target when one is set. The bar calls send only for non-blank
        // input.
        CommentInputBar(inputText, replyTarget.value?.let { "回复 @${it.author}" } ?: "写下你的评论...", showEmojiPanel, emojiCategories, ::send)
    }

    val mainComment = selectedMainComment.value
    // Both the flag and a selected comment are needed; the flag alone shows nothing.
    if (showSubSheet.value && mainComment != null) {
        // On dismiss, reloading page 1 drops any later pages that were loaded and picks up new
        // reply counts.
        SubCommentsSheet(post.id, feedKey, mainComment, allEmojiMap, emojiCategories, selectedUserProfile) {
            showSubSheet.value = false
            // 关闭时刷新主评论，回复数随之更新
            scope.launch { loadMainComments(context, post.id, 1, page, hasMore, isLoading, total, comments) }
        }
    }

    // Both callbacks clear the selection. The avatar is passed only when it starts with "http",
    // otherwise null.
    selectedUserProfile.value?.let { u ->
        UserProfileCardDialog(u.userId, u.nickname, u.avatar.takeIf { it.startsWith("http") }, { selectedUserProfile.value = null }, { selectedUserProfile.value = null })
    }
}

// 加载一页主评论：第 1 页替换列表，之后的页追加
private suspend fun loadMainComments(
    context: Context,
    postId: Int,
    pageValue: Int,
    page: MutableIntState,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    total: MutableIntState,
    comments: MutableState<List<Comment>>,
) {
    // Set before the request and reset in finally, so an exception cannot leave the list stuck in
    // the loading state that blocks paging.
    isLoading.value = true
    try {
        // A reply without success, or an exception, leaves the list, page and hasMore unchanged. A
        // failed page 3 is therefore asked for again on the next scroll.
        val json = JSONObject(ApiClient.getMainComments(context, postId, pageValue))
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val list = commentsFrom(data.optJSONArray("comments"))
            // Page 1 replaces the list, and later pages append: page 2 with 10 comments after 10
            // gives 20.
            comments.value = if (pageValue == 1) list else comments.value + list
            page.intValue = pageValue
            // A missing total keeps the current count, while a missing has_more reads as false and
            // stops paging.
            total.intValue = data.optInt("total", total.intValue)
            hasMore.value = data.optBoolean("has_more")
        }
    } catch (_: Exception) {
    } finally {
        isLoading.value = false
    }
}

// 一条主评论的回复：主评论在上，回复按页加载，底部是回复输入栏
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubCommentsSheet(
    postId: Int,
    sourceType: String,
    mainComment: Comment,
    emojiMap: Map<String, String>,
    emojiCategories: MutableState<List<EmojiCategory>>,
    selectedUserProfile: MutableState<SelectedUserProfile?>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val subComments = remember { mutableStateOf<List<Comment>>(emptyList()) }
    // Starts from the main comment's reply count until the first page reports its own total.
    val totalSub = remember { mutableIntStateOf(mainComment.subCount) }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    val inputText = remember { mutableStateOf("") }
    val replyTarget = remember { mutableStateOf<Comment?>(null) }
    val showEmojiPanel = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keyed on the main comment's id. It loads the first page of replies, then runs the collector
    // built from the same states.
    LaunchedEffect(mainComment.id) {
        loadSubComments(context, postId, sourceType, mainComment.id, page, hasMore, isLoading, totalSub, subComments)
        SubCommentsScrollCollector(listState, hasMore, isLoading, page, scope, context, postId, sourceType, mainComment, totalSub, subComments)()
    }

    // skipPartiallyExpanded opens the sheet fully at once; the content then takes 80% of the
    // height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.8f)) {
            Text("${totalSub.intValue} 条回复", color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            LazyColumn(state = listState, modifier = Modifier.weight(1f).padding(horizontal = 20.dp)) {
                // The main comment is item 0, so reply rows start at index 1.
                item { with(SubCommentItem(mainComment, emojiMap)) { invoke() } }
                items(subComments.value.size) { index ->
                    SubCommentsItemContent(subComments, SelectUserProfileClick(selectedUserProfile), emojiMap, focusManager, replyTarget)(this, index)
                }
            }
            // Without a chosen reply, both the hint and the parent id fall back to the main
            // comment.
            CommentInputBar(inputText, "回复 @${(replyTarget.value ?: mainComment).author}", showEmojiPanel, emojiCategories) {
                scope.launch {
                    // submitSubComment receives the sheet's states so it can clear the input and
                    // reload the replies. The empty lambda passes no extra callback.
                    submitSubComment(context, postId, inputText.value, (replyTarget.value ?: mainComment).id, sourceType, {}, inputText, replyTarget,
                        showEmojiPanel, page, scope, hasMore, isLoading, mainComment, totalSub, subComments)
                }
            }
        }
    }
}

// 评论输入栏：输入框、表情开关和发送键；表情面板点选后把 [关键词] 追加到输入框
@Composable
private fun CommentInputBar(
    inputText: MutableState<String>,
    hint: String,
    showEmojiPanel: MutableState<Boolean>,
    emojiCategories: MutableState<List<EmojiCategory>>,
    onSend: () -> Unit,
) {
    // This category index is not reset when the categories change, so getOrNull below returns null
    // for an index past the end and leaves the grid empty.
    val selectedCategory = remember { mutableIntStateOf(0) }
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        // The panel needs both the toggle and at least one loaded category.
        if (showEmojiPanel.value && emojiCategories.value.isNotEmpty()) {
            val entries = emojiCategories.value.getOrNull(selectedCategory.intValue)?.items?.entries?.toList() ?: emptyList()
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxWidth().height(160.dp).background(Color(0xFFF9F7FE)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each cell is an EmojiItem that appends its keyword to the input text.
                items(entries.size) { index -> with(EmojiItem(entries, inputText)) { Item(index) } }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a category tab sets selectedCategory, which picks the grid's entries
                // above.
                items(emojiCategories.value.size) { index -> with(EmojiCategoryItem(emojiCategories, selectedCategory)) { Item(index) } }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(21.dp)).background(bgColor).padding(horizontal = 16.dp),
                textStyle = TextStyle(color = ink, fontSize = 13.sp),
                cursorBrush = SolidColor(violet),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint shows only while the input is empty and sits under the real
                        // text field in the same box.
                        if (inputText.value.isEmpty()) Text(hint, color = Color(0xFFBEB4CC), fontSize = 13.sp)
                        innerTextField()
                    }
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(Color(0xFFF5F2FB)).bouncyClickable { showEmojiPanel.value = !showEmojiPanel.value },
                contentAlignment = Alignment.Center
            ) { Text("😀", fontSize = 20.sp) }
            Spacer(modifier = Modifier.width(8.dp))
            Box(
                modifier = Modifier.size(42.dp).clip(CircleShape).background(Brush.linearGradient(listOf(pinkLight, purple))).bouncyClickable {
                    // Blank input such as "   " is ignored here, so callers' onSend never sees it.
                    if (inputText.value.isNotBlank()) onSend()
                },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Outlined.Send, "发送", modifier = Modifier.size(18.dp), tint = Color.White) }
        }
    }
}
