/*
 * 攻略擂台 (the Madoka arena board), drawn over the Madoka home: the stats row (total posts, guide
 * posts, active players), category and sort chips, the entries paged through
 * madokaBattleScreenLoadFeed as the list nears its end, a like on each entry, and the sheet that
 * posts an entry with a title, text, a category and up to three images.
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 擂台分类（"全部" 不筛选）
internal val CATEGORIES = listOf("全部", "攻略", "擂台", "晒卡", "闲聊")

@Composable
fun MadokaBattleScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val posts = remember { mutableStateOf<List<FeedPost>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // hasMore starts true so the footer stays hidden and paging is allowed until the first reply
    // says otherwise.
    val hasMore = remember { mutableStateOf(true) }
    // page holds the next page to request; the loader sets it to the page just loaded plus one.
    val page = remember { mutableIntStateOf(1) }
    val selectedSort = remember { mutableStateOf("newest") }
    // Index 0 of CATEGORIES is the entry that applies no filter, so the board opens unfiltered.
    val selectedCategory = remember { mutableStateOf(CATEGORIES[0]) }
    val totalPosts = remember { mutableIntStateOf(0) }
    val guidePosts = remember { mutableIntStateOf(0) }
    val activePlayers = remember { mutableIntStateOf(0) }
    val showPostSheet = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // refresh always passes isRefresh true, which skips the loader's in-flight guard and restarts
    // from page 1.
    val refresh = { madokaBattleScreenLoadFeed(scope, isLoading, hasMore, context, page, selectedSort, selectedCategory, posts, totalPosts, guidePosts, activePlayers, true) }
    // The effect runs on first composition, giving the initial load, and again whenever the sort
    // or the category changes.
    LaunchedEffect(selectedSort.value, selectedCategory.value) { refresh() }
    // listState is the same object for the life of the screen, so this collector starts once and
    // keeps receiving the last visible index as the user scrolls.
    LaunchedEffect(listState) {
        MadokaFeedFilterFlow(snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }, listState)
            .collect(MadokaFeedPageCollector(hasMore, isLoading, scope, context, page, selectedSort, selectedCategory, posts, totalPosts, guidePosts, activePlayers))
    }

    Box(Modifier.fillMaxSize().background(madokaBg)) {
        // The bottom padding leaves room below the last entry so the floating post button at the
        // bottom end does not cover it.
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), state = listState, contentPadding = PaddingValues(bottom = 90.dp)) {
            item { MadokaTopBar("攻略擂台", onBack) }
            item { Box(Modifier.padding(horizontal = 16.dp)) { MadokaStatsRow(totalPosts, guidePosts, activePlayers) } }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip gets its index into CATEGORIES and the shared selection; picking
                    // one changes selectedCategory, which reruns the refresh effect above.
                    items(CATEGORIES.size) { MadokaCategoryChip(it, selectedCategory) }
                }
            }
            item {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The key is what goes to the server as the sort, and the label is what the
                    // chip shows.
                    listOf("newest" to "最新", "hot" to "最热").forEach { (key, label) ->
                        TopicChip(label, selectedSort.value == key, onClick = { selectedSort.value = key })
                    }
                }
            }
            items(posts.value.size) { i ->
                val post = posts.value[i]
                Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    // The like callback gets the post as drawn in this composition, which
                    // toggleBattleLike uses both for the flipped value and for a rollback.
                    BattlePostCard(post) { toggleBattleLike(scope, context, posts, post) }
                }
            }
            // The footer appears only once loading has finished and no pages remain; an empty list
            // shows the no-posts text, otherwise the end-of-list text.
            if (!hasMore.value && !isLoading.value) item {
                Text(if (posts.value.isEmpty()) "这里还没有帖子" else "没有更多了", color = muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(16.dp), textAlign = TextAlign.Center)
            }
        }
        Text(
            "＋ 发帖", color = Color.White, fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp).clip(RoundedCornerShape(24.dp))
                .background(purple).bouncyClickable { showPostSheet.value = true }.padding(horizontal = 20.dp, vertical = 12.dp)
        )
        // After a successful post the sheet closes and the board reloads from page 1 so the new
        // entry can appear.
        if (showPostSheet.value) BattlePostSheet(onDismiss = { showPostSheet.value = false }, onPosted = { showPostSheet.value = false; refresh() })
    }
}

// 擂台帖子卡片：作者、分类、标题、正文与点赞
@Composable
private fun BattlePostCard(post: FeedPost, onLike: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(post.author, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The topic is shown after a # next to the author name.
            Text("  #${post.topic}", color = purple, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Text(post.time, color = muted, fontSize = 11.sp)
        }
        Text(post.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 6.dp))
        // Long text is cut to three lines with an ellipsis.
        Text(post.content, color = ink2, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.padding(top = 10.dp).bouncyClickable(onClick = onLike), verticalAlignment = Alignment.CenterVertically) {
            // A liked post shows a filled pink heart, an unliked one an outlined heart in the
            // muted color.
            Icon(if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, "点赞",
                tint = if (post.isLiked) pink else muted, modifier = Modifier.size(16.dp))
            Text(" ${post.likes}", color = muted, fontSize = 12.sp)
        }
    }
}

// 点赞先改界面，失败时还原
private fun toggleBattleLike(scope: CoroutineScope, context: Context, posts: MutableState<List<FeedPost>>, post: FeedPost) {
    // update swaps in the given post by id, reading posts.value at call time so entries loaded in
    // the meantime are kept.
    val update = { p: FeedPost -> posts.value = posts.value.map { if (it.id == p.id) p else it } }
    // The card changes before the request: liked with 10 likes becomes unliked with 9, unliked
    // with 10 becomes liked with 11.
    update(post.copy(isLiked = !post.isLiked, likes = post.likes + if (post.isLiked) -1 else 1))
    scope.launch {
        try {
            val json = JSONObject(ApiClient.toggleMadokaBattleLike(context, post.id))
            // When the server refuses, the post captured before the tap is put back and the
            // server's message, or a default, is shown.
            if (!json.optBoolean("success")) { update(post); Toast.makeText(context, json.optString("message", "操作失败"), Toast.LENGTH_SHORT).show() }
        } catch (e: Exception) { update(post) }
    }
}

// 发帖：标题、正文、分类与最多三张图
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BattlePostSheet(onDismiss: () -> Unit, onPosted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    // The sheet starts on index 1 because its chips offer only the categories after the no-filter
    // entry.
    val category = remember { mutableStateOf(CATEGORIES[1]) }
    val selectedImages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val isPosting = remember { mutableStateOf(false) }
    // New picks are appended and the list is cut to three: with 2 chosen and 3 picked, the 2 old
    // ones and the first new one remain.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedImages.value = (selectedImages.value + uris).take(3)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("发布到擂台", color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            CustomInputField("标题", title.value, { title.value = it })
            CustomInputField("分享你的攻略或战绩…", content.value, { content.value = it })
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only size - 1 chips are drawn, each shifted by one, so the no-filter entry
                // cannot be chosen as a post's category.
                items(CATEGORIES.size - 1) { MadokaCategoryChip(it + 1, category) }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(selectedImages.value.size) { MadokaBattleSelectedImageItem(selectedImages)(this, it) }
                // The add tile disappears once three images are chosen.
                if (selectedImages.value.size < 3) item { MadokaBattleAddImageItem(imagePicker)(this) }
            }
            BouncyGradientButton(if (isPosting.value) "发布中…" else "发布", onClick = onClick@{
                // Taps while a post is in progress are ignored, so one press sends one request.
                if (isPosting.value) return@onClick
                isPosting.value = true
                scope.launch {
                    try {
                        // Each image is copied to a cache file named with the time and its index;
                        // any URI for which copyUriToCache gives null is left out of the upload.
                        val files = selectedImages.value.mapIndexedNotNull { i, uri -> copyUriToCache(context, uri, "battle_${System.currentTimeMillis()}_$i.jpg") }
                        val json = JSONObject(ApiClient.createMadokaBattlePost(context, title.value, content.value, category.value, files))
                        if (json.optBoolean("success")) {
                            Toast.makeText(context, json.optString("message", "发布成功"), Toast.LENGTH_SHORT).show()
                            onPosted()
                        } else Toast.makeText(context, json.optString("message", "发布失败"), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
                    } finally {
                        // The flag is cleared on every path, so after a failure the button can be
                        // pressed again.
                        isPosting.value = false
                    }
                }
            })
        }
    }
}

// 加载擂台帖子的一页与统计；isRefresh 时从第 1 页重新开始并替换列表
fun madokaBattleScreenLoadFeed(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    page: MutableIntState,
    selectedSort: MutableState<String>,
    selectedCategory: MutableState<String>,
    posts: MutableState<List<FeedPost>>,
    totalPosts: MutableIntState,
    guidePosts: MutableIntState,
    activePlayers: MutableIntState,
    isRefresh: Boolean,
) {
    // A load-more call is dropped while another load runs, but a refresh always goes ahead; the
    // flag is set before launching so a second call in the same frame already sees it.
    if (isLoading.value && !isRefresh) return
    isLoading.value = true
    scope.launch {
        try {
            val currentPage = if (isRefresh) 1 else page.intValue
            val json = JSONObject(ApiClient.getMadokaBattleList(context, selectedCategory.value, selectedSort.value, currentPage))
            if (json.optBoolean("success")) {
                val data = json.getJSONObject("data")
                val arr = data.optJSONArray("posts")
                val newPosts = (0 until (arr?.length() ?: 0)).map { i -> feedPostFromJson(arr!!.getJSONObject(i)) }
                // A refresh replaces the list; a later page appends only unseen ids: with ids [1,
                // 2, 3] shown and [3, 4] returned, only 4 is added.
                posts.value = if (isRefresh) newPosts else posts.value + newPosts.filter { p -> posts.value.none { it.id == p.id } }
                // The next page is the page just loaded plus one, so a refresh leaves it at 2.
                page.intValue = currentPage + 1
                hasMore.value = data.optBoolean("has_more", false)
                // The stats are rewritten from every successful page, and a missing field shows as
                // 0.
                totalPosts.intValue = data.optInt("total_posts")
                guidePosts.intValue = data.optInt("guide_posts")
                activePlayers.intValue = data.optInt("active_players")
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
