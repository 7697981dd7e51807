/*
 * Renders the detail page for one work and keeps all of its state in remembered variables inside
 * the composable. On entry, an effect keyed on workId fetches the work's detail JSON, fills the
 * counters, description and chapter list, loads the first chapter, and then loads the first
 * comment page. A second effect watches scrolling and asks for the next comment page once the last
 * list item becomes visible. The bottom bar hands the trimmed input to postComment with callbacks
 * that write back into this state. The chapter and comment loaders sit after the composable and
 * take its state holders, which the chapter card's buttons and the comment paging collector share.
 * Small composables at the end draw the header, stat, action, chapter, comment and accent-bar
 * pieces.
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The other two values build on this prefix; djWorkLink appends workId unencoded, so "42" gives
 * the base followed by "/work.php?id=42".
 */
private const val STARDUST_BASE = "http://www.story-site.example"
private const val STARDUST_REGISTER = "$STARDUST_BASE/"
fun djWorkLink(workId: String): String = "$STARDUST_BASE/work.php?id=$workId"

/**
 * Takes title, type, cover, coverPath and author from the caller and passes them straight into the
 * list items; type "novel" chooses the chapter section over InfoItem, and onBack runs for both the
 * system back press and the arrow button.
 */
@Composable
fun MadokaDoujinDetailScreen(workId: String, title: String, type: String, cover: String, coverPath: String, author: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val likedState = remember { mutableStateOf(false) }
    var liked by likedState
    val favoritedState = remember { mutableStateOf(false) }
    var favorited by favoritedState
    // These counters start at 0 until the detail response overwrites them; commentCount can also
    // be set by a reset comment load, which postComment triggers.
    val favoriteCountState = remember { mutableStateOf(0) }
    var favoriteCount by favoriteCountState
    val likesState = remember { mutableStateOf(0) }
    var likes by likesState
    var chapterCount by remember { mutableStateOf(0) }
    val commentCountState = remember { mutableStateOf(0) }
    var commentCount by commentCountState
    var description by remember { mutableStateOf("") }
    val chaptersState = remember { mutableStateOf<List<DjChapter>>(emptyList()) }
    var chapters by chaptersState
    val chapterContent = remember { mutableStateOf("") }
    val chapterImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val chapterLoading = remember { mutableStateOf(false) }
    // Holds an index into chapters, not a chapter id.
    val currentChapterState = remember { mutableIntStateOf(0) }
    var currentChapter by currentChapterState
    val commentsState = remember { mutableStateOf<List<DjComment>>(emptyList()) }
    var comments by commentsState
    // Holds the last page that loaded successfully; the scroll trigger requests commentPage + 1.
    val commentPage = remember { mutableStateOf(1) }
    // Starts true so that paging is allowed until a response says otherwise.
    val hasMoreCommentsState = remember { mutableStateOf(true) }
    var hasMoreComments by hasMoreCommentsState
    val loadingCommentsState = remember { mutableStateOf(false) }
    var loadingComments by loadingCommentsState
    var input by remember { mutableStateOf("") }
    // Blocks double submits; it is set on tap and cleared only through the second lambda passed to
    // postComment.
    var sending by remember { mutableStateOf(false) }
    var showPost by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Intercepts every system back press while this screen is composed.
    BackHandler(enabled = true) { onBack() }

    // Keyed on workId, so a new id cancels this run and starts the loads again.
    LaunchedEffect(workId) {
        try {
            val root = JSONObject(ApiClient.post(context, mapOf("action" to "madoka_doujin_detail", "id" to workId)))
            if (root.optBoolean("success")) {
                val data = root.optJSONObject("data")
                val work = data?.optJSONObject("work")
                if (work != null) {
                    likes = work.optInt("likes", 0)
                    // The server may send either a number or a boolean, and 1 and true both count
                    // as set.
                    liked = work.optInt("is_liked", 0) != 0 || work.optBoolean("is_liked", false)
                    favorited = work.optInt("is_favorited", 0) != 0 || work.optBoolean("is_favorited", false)
                    favoriteCount = work.optInt("favorite_count", 0)
                    commentCount = work.optInt("comment_count", 0)
                    description = work.optString("description", "")
                }
                // Chapters are read from data even when the work object is missing.
                val arr = data?.optJSONArray("chapters")
                val list = mutableListOf<DjChapter>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        list.add(DjChapter(obj.optInt("id"), obj.optInt("chapter_number"), obj.optString("title")))
                    }
                }
                chapters = list
                chapterCount = list.size
                if (list.isNotEmpty()) {
                    currentChapter = 0
                    // The call suspends inline, so comments start loading only after the first
                    // chapter finishes.
                    loadChapter(context, workId, 0, chaptersState, chapterLoading, chapterImages, chapterContent)
                }
            }
        } catch (e: Exception) {
        }
        // Sits outside the try, so comments load even when the detail request fails or throws.
        loadComments(context, workId, loadingCommentsState, hasMoreCommentsState, commentsState, commentPage, commentCountState, 1, true)
    }

    // distinctUntilChanged stops repeated layouts with the same last index from firing again.
    LaunchedEffect(listState) {
        val flow = snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.distinctUntilChanged()
        // With 20 items, a last visible index of 19 passes the filter and triggers loading of the
        // next page.
        // The collector checks hasMore and loading as well as loadComments does, so no call is
        // made while a load is running or when paging has ended.
        flow.filter { it != null && it >= listState.layoutInfo.totalItemsCount - 1 }
            .collect(LoadMoreCommentsCollector(hasMoreCommentsState, loadingCommentsState, commentPage, context, workId, commentsState, commentCountState))
    }

    // The insets padding keeps the bottom input bar above the keyboard and the system bars.
    Column(Modifier.fillMaxSize().background(bgColor).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF5F2FB)).bouncyClickable(pressScale = 0.9f) {
                onBack()
            }, contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    tint = ink2,
                    modifier = Modifier.size(20.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            Text("作品详情", modifier = Modifier.weight(1f), color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }

        // weight(1f) gives the list all the height left between the header row and the input bar.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item { DetailHeader(coverPath, cover, title, type, author, likes, chapterCount, commentCount, favoriteCount) }
            item { MadokaDoujinDetailItemActions(scope, context, workId, title, author, likedState, likesState, favoritedState, favoriteCountState).invoke(this) }
            item { DescriptionItem(type, description) }
            // The chapter list and reader appear only for novels that have at least one chapter;
            // other types get InfoItem instead.
            if (type == "novel" && chapters.isNotEmpty()) {
                item { ChapterList(chapterCount, chaptersState, scope, context, workId, listState, currentChapterState, chapterLoading, chapterImages, chapterContent) }
                item { MadokaDoujinDetailChapterItem(chaptersState, currentChapterState, chapterContent, chapterLoading, chapterImages, scope, context, workId, listState) }
            }
            if (type != "novel") item { InfoItem(coverPath, cover) }
            item { CommentHeader(commentCount) }
            items(comments) { comment -> CommentItem(comment) { showPost = true } }
            // Exactly one of this item and the empty-state item is always last, and that last item
            // is what the scroll trigger watches.
            if (comments.isNotEmpty()) item { LoadMoreItem(loadingComments, hasMoreComments) }
            if (comments.isEmpty()) item { EmptyCommentsItem() }
        }

        // 底部评论输入框
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(21.dp)).background(Color(0xFFF5F2FB)).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
                BasicTextField(
                    value = input,
                    onValueChange = { if (it.length <= 150) input = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = ink, fontSize = 13.sp),
                    cursorBrush = SolidColor(violet),
                    singleLine = true,
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder is drawn in the same Box as the field and shows only
                            // while the input is empty.
                            if (input.isEmpty()) Text("写下你的评论...", color = Color(0xFFBEB4CC), fontSize = 13.sp)
                            inner()
                        }
                    }
                )
            }
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier.height(42.dp).clip(RoundedCornerShape(21.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFFFFA7C9), Color(0xFFA78BFA))))
                    .bouncyClickable(pressScale = 0.94f) {
                        // Whitespace-only input trims to empty and shows the toast instead of
                        // sending.
                        val text = input.trim()
                        if (text.isEmpty()) {
                            Toast.makeText(context, "写点什么吧", Toast.LENGTH_SHORT).show()
                            return@bouncyClickable
                        }
                        // The empty check comes first, so the toast still appears while a send is
                        // in progress.
                        if (sending) return@bouncyClickable
                        sending = true
                        // postComment receives three callbacks, which clear the input, clear the
                        // sending flag and reload the first comment page (with the new count).
                        scope.launch {
                            postComment(context, workId, text, { input = "" }, { sending = false }) {
                                loadComments(context, workId, loadingCommentsState, hasMoreCommentsState, commentsState, commentPage, commentCountState, 1, true)
                            }
                        }
                    }
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("发送", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }

    // Placed after the Column so it draws on top; the id becomes 0 when workId is not numeric, and
    // its close lambda hides it again.
    if (showPost) PostDetailScreen(FeedPost(workId.toIntOrNull() ?: 0, "", "", 0, 0, "", ""), "madoka_doujin") { showPost = false }
}

// Loads the chapter at the given index: its text content and its non-empty image URLs, into the
// screen's holders
internal suspend fun loadChapter(context: Context, workId: String, index: Int, chaptersState: MutableState<List<DjChapter>>, loading: MutableState<Boolean>, images: MutableState<List<String>>, content: MutableState<String>) {
    val chapters by chaptersState
    var chapterLoading by loading
    var chapterImages by images
    var chapterContent by content
    // getOrNull gives null for an empty list or an out-of-range index, so the call returns
    // without touching the loading flag.
    val chapter = chapters.getOrNull(index) ?: return
    chapterLoading = true
    // Images are cleared before the request, but the text is not, so the previous chapter's
    // text stays visible until the response replaces it or the request fails.
    chapterImages = emptyList()
    try {
        val root = JSONObject(
            ApiClient.post(
                context,
                mapOf("action" to "madoka_doujin_chapter", "work_id" to workId, "chapter_id" to chapter.id.toString())
            )
        )
        // When success is false, nothing but the cleared images changes.
        if (root.optBoolean("success")) {
            val obj = root.optJSONObject("data")?.optJSONObject("chapter")
            chapterContent = obj?.optString("content", "") ?: ""
            val arr = obj?.optJSONArray("images")
            val list = mutableListOf<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val url = arr.optString(i, "")
                    // Blank entries are dropped, so ["a", "", "b"] becomes ["a", "b"].
                    if (url.isNotEmpty()) list.add(url)
                }
            }
            chapterImages = list
        }
    } catch (e: Exception) {
    } finally {
        // Runs on success, on failure and on exception, so the loading flag never stays set.
        chapterLoading = false
    }
}

// Loads one page of comments into the screen's holders; a reset replaces the list and refreshes
// the total count
internal suspend fun loadComments(context: Context, workId: String, loadingState: MutableState<Boolean>, hasMoreState: MutableState<Boolean>, commentsState: MutableState<List<DjComment>>, pageState: MutableState<Int>, commentCountState: MutableState<Int>, page: Int, reset: Boolean) {
    var loadingComments by loadingState
    var hasMoreComments by hasMoreState
    var comments by commentsState
    var commentPage by pageState
    var commentCount by commentCountState
    // Non-reset calls are skipped while a load is in flight or after the server reports no
    // more pages; a reset bypasses both checks, so the first load always runs.
    if (!reset && loadingComments) return
    if (!reset && !hasMoreComments) return
    loadingComments = true
    try {
        val root = JSONObject(
            ApiClient.post(
                context,
                mapOf("action" to "madoka_doujin_comments", "work_id" to workId, "page" to page.toString(), "limit" to "15")
            )
        )
        if (root.optBoolean("success")) {
            val data = root.optJSONObject("data")
            val arr = data?.optJSONArray("comments")
            val list = mutableListOf<DjComment>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // getJSONObject throws on a non-object element, and the catch then
                    // discards the whole page.
                    val obj = arr.getJSONObject(i)
                    list.add(
                        DjComment(
                            obj.optInt("id"),
                            obj.optString("commenter"),
                            obj.optString("avatar"),
                            obj.optString("time"),
                            obj.optString("content"),
                            obj.optInt("sub_count", 0)
                        )
                    )
                }
            }
            // A reset replaces the list and paging appends to it, so page 1 with 15 items
            // followed by page 2 with 15 items leaves 30.
            comments = if (reset) list else comments + list
            // A missing has_more counts as false and stops further paging.
            hasMoreComments = data?.optBoolean("has_more", false) ?: false
            // The page number advances only on success, so the next trigger after a failure
            // asks for the same page again.
            commentPage = page
            if (reset) {
                // total_all is read only on reset; when it is absent, the current count is
                // kept.
                commentCount = data?.optInt("total_all", commentCount) ?: commentCount
            }
        }
    } catch (e: Exception) {
    } finally {
        loadingComments = false
    }
}

/**
 * As a RowScope extension it can use weight(1f), so several of these in one Row split the width
 * equally.
 */
@Composable
private fun RowScope.DjHeroStat(value: String, label: String, color: Color) {
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(label, color = muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The icon sits in a fixed 24dp box so different icons line up, the label turns pink when active,
 * and the click is applied on top of the caller's modifier.
 */
@Composable
fun DjActionItem(
    icon: @Composable () -> Unit,
    label: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier.bouncyClickable(pressScale = 0.9f, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            icon()
        }
        Spacer(Modifier.height(4.dp))
        Text(label, color = if (active) Color(0xFFFF6B9D) else ink2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws a small 3×13dp rounded bar with a pink-to-violet vertical gradient.
 */
@Composable
fun DjBar() {
    Box(
        Modifier
            .width(3.dp)
            .height(13.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFFFF9FD1), Color(0xFFB8A2FF))
                )
            )
    )
}

// Index of the chapter list in the detail list (header, actions, description come first).
private const val CHAPTER_LIST_ITEM = 3

/**
 * Loads the chapter that currentChapter now points at (the caller has already moved the index),
 * then scrolls the list back to the chapter list so the new chapter is read from its start.
 */
internal suspend fun openChapter(
    listState: LazyListState,
    currentChapter: MutableIntState,
    context: Context,
    workId: String,
    chapters: MutableState<List<DjChapter>>,
    chapterLoading: MutableState<Boolean>,
    chapterImages: MutableState<List<String>>,
    chapterContent: MutableState<String>
) {
    loadChapter(context, workId, currentChapter.intValue, chapters, chapterLoading, chapterImages, chapterContent)
    listState.animateScrollToItem(CHAPTER_LIST_ITEM)
}

// Cover, title, type and author, and the four counters of the work.
@Composable
private fun DetailHeader(coverPath: String, cover: String, title: String, type: String, author: String, likes: Int, chapterCount: Int, commentCount: Int, favoriteCount: Int) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color.White).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SmartAvatar(coverPath.ifEmpty { cover }, Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)), Brush.linearGradient(listOf(Color(0xFFFFC8DE), Color(0xFFB98AE0))), 32)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(4.dp))
                Text("${if (type == "novel") "小说" else "画作"} · 作者 $author", color = muted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth()) {
            DjHeroStat("$likes", "获赞", Color(0xFFFF6B9D))
            DjHeroStat("$chapterCount", "章节", violet)
            DjHeroStat("$commentCount", "评论", purple)
            DjHeroStat("$favoriteCount", "被收藏", Color(0xFFF0B43C))
        }
    }
}

@Composable
private fun DescriptionItem(type: String, description: String) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DjBar()
            Spacer(Modifier.width(8.dp))
            Text(if (type == "novel") "作品简介" else "画作说明", color = ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(8.dp))
        Text(description.ifEmpty { "作者还没有写简介～" }, color = ink2, fontSize = 13.sp, lineHeight = 21.sp)
    }
}

// Chapter chips; a tap selects the chapter and loads it.
@Composable
private fun ChapterList(
    chapterCount: Int,
    chapters: MutableState<List<DjChapter>>,
    scope: CoroutineScope,
    context: Context,
    workId: String,
    listState: LazyListState,
    currentChapter: MutableIntState,
    chapterLoading: MutableState<Boolean>,
    chapterImages: MutableState<List<String>>,
    chapterContent: MutableState<String>
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DjBar()
            Spacer(Modifier.width(8.dp))
            Text("章节目录 · 共 $chapterCount 章", color = ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(chapters.value.size) { i ->
                TopicChip("第 ${chapters.value[i].no} 章", currentChapter.intValue == i, onClick = {
                    currentChapter.intValue = i
                    scope.launch { openChapter(listState, currentChapter, context, workId, chapters, chapterLoading, chapterImages, chapterContent) }
                })
            }
        }
    }
}

// The artwork of a work that is not a novel.
@Composable
private fun InfoItem(coverPath: String, cover: String) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brush.linearGradient(listOf(Color(0xFFF3EEFF), Color(0xFFFFEAF4)))), contentAlignment = Alignment.Center) {
        if (coverPath.isNotEmpty()) AsyncImage(model = coverPath, contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
        else Text(cover, fontSize = 64.sp, modifier = Modifier.padding(40.dp))
    }
}

@Composable
private fun CommentHeader(commentCount: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        DjBar()
        Spacer(Modifier.width(8.dp))
        Text("评论 ($commentCount)", color = ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    }
}

// One comment; a tap opens the whole discussion.
@Composable
private fun CommentItem(comment: DjComment, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).bouncyClickable(0.98f, onOpen).padding(14.dp)) {
        SmartAvatar(comment.avatarUrl.ifEmpty { comment.name.take(1) }, Modifier.size(34.dp).clip(RoundedCornerShape(12.dp)), fontSize = 14)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row {
                Text(comment.name, color = ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(comment.time, color = muted, fontSize = 10.5.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(comment.content, color = ink2, fontSize = 13.sp, lineHeight = 20.sp)
            if (comment.subCount > 0) Text("${comment.subCount} 条回复 ›", color = violet, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// Comment list footer: loading, or the end of the comments.
@Composable
private fun LoadMoreItem(loading: Boolean, hasMore: Boolean) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        if (loading) Text("加载中...", color = muted, fontSize = 12.sp)
        else if (!hasMore) Text("没有更多评论了", color = muted, fontSize = 12.sp)
    }
}

@Composable
private fun EmptyCommentsItem() {
    Text("还没有评论，来说两句吧～", color = muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp), textAlign = TextAlign.Center)
}

/**
 * Sends a comment on the work. Its comments are post comments with the source type
 * "madoka_doujin", the same ones the full discussion (PostDetailScreen) shows and answers.
 */
private suspend fun postComment(context: Context, workId: String, text: String, onClearInput: () -> Unit, onDone: () -> Unit, reload: suspend () -> Unit) {
    try {
        val json = JSONObject(ApiClient.addPostComment(context, workId.toIntOrNull() ?: 0, text, null, "madoka_doujin"))
        if (json.optBoolean("success")) {
            Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show()
            onClearInput()
            reload()
        } else {
            Toast.makeText(context, json.optString("message", "评论失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        onDone()
    }
}
