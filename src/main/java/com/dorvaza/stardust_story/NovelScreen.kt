/*
 * The novel library tab. NovelListPage shows banners, editor picks, the ranking, guesses, recent
 * updates and all books by category (get_novel_data); the search page pages search_novel results;
 * the detail page shows a book with its bookshelf toggle, chapters and reviews, and the reader
 * loads one chapter at a time and reports the reading progress. jumpNovelId opens a book's detail
 * from elsewhere in the app. The library also lists my bookshelf and my series, and opens the
 * publish sheet: a new work from 创作, or the next chapter of one of my series.
 */
package com.dorvaza.stardust_story

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun NovelScreen(jumpNovelId: MutableState<Int?>) {
    val searching = remember { mutableStateOf(false) }
    val openId = jumpNovelId.value
    when {
        openId != null -> NovelDetailPage(openId, onBack = { jumpNovelId.value = null })
        searching.value -> NovelSearchPage(onBookClick = { jumpNovelId.value = it }, onBack = { searching.value = false })
        else -> NovelListPage(onBookClick = { jumpNovelId.value = it }, onSearch = { searching.value = true })
    }
}

// 书库首页
@Composable
private fun NovelListPage(onBookClick: (Int) -> Unit, onSearch: () -> Unit) {
    val context = LocalContext.current
    val type = remember { mutableStateOf("小说") }
    val rankType = remember { mutableStateOf("热度") }
    val category = remember { mutableStateOf("全部") }
    val banners = remember { mutableStateOf(listOf<BookBanner>()) }
    val editors = remember { mutableStateOf(listOf<BookEditor>()) }
    val ranks = remember { mutableStateOf(listOf<BookRank>()) }
    val guesses = remember { mutableStateOf(listOf<BookGuess>()) }
    val updates = remember { mutableStateOf(listOf<BookUpdate>()) }
    val books = remember { mutableStateOf(listOf<AllBook>()) }
    val categories = remember { mutableStateOf(listOf("全部")) }
    val rankTypes = listOf("热度", "评分", "最新")
    val myShelf = remember { mutableStateOf(listOf<JSONObject>()) }
    val mySeries = remember { mutableStateOf(listOf<SeriesDraft>()) }
    // 发布面板：续写的作品（null 为新作品）；发布成功后 version 加一，列表重新加载
    val showPublish = remember { mutableStateOf(false) }
    val publishDraft = remember { mutableStateOf<SeriesDraft?>(null) }
    val version = remember { mutableIntStateOf(0) }

    LaunchedEffect(version.intValue) {
        try {
            // 用户由 token 认出
            mySeries.value = PublishNetwork.api.getMySeries(0).data
            val shelf = JSONObject(ApiClient.getMyNovelFavorites(context)).optJSONArray("data") ?: JSONArray()
            myShelf.value = (0 until shelf.length()).map { shelf.getJSONObject(it) }
        } catch (_: Exception) {}
    }

    LaunchedEffect(type.value, rankType.value, category.value, version.intValue) {
        try {
            val json = JSONObject(ApiClient.getNovelData(context, if (type.value == "漫画") "comic" else "novel",
                mapOf("热度" to "hot", "评分" to "score", "最新" to "new").getValue(rankType.value), category.value))
            if (json.optBoolean("success")) {
                val d = json.getJSONObject("data")
                banners.value = d.list("banners") { BookBanner(it.getInt("id"), it.optString("category"), it.optString("title"), it.optString("description"), it.optString("cover_emoji"), it.optString("rating"), parseBrushFromHex(it.optString("cover_gradient")), it.cover()) }
                editors.value = d.list("editors") { BookEditor(it.getInt("id"), it.optString("title"), it.optString("author"), it.optString("rating"), it.optString("cover_emoji"), parseBrushFromHex(it.optString("cover_gradient")), it.optString("category"), listOf(it.optString("category")), it.cover()) }
                ranks.value = d.list("ranks") { BookRank(it.getInt("id"), it.optString("title"), it.optString("author"), it.optString("rating"), it.optString("cover_emoji"), parseBrushFromHex(it.optString("cover_gradient")), it.optString("hot"), it.cover()) }
                guesses.value = d.list("guesses") { BookGuess(it.getInt("id"), it.optString("title"), it.optString("author"), it.optString("rating"), it.optString("cover_emoji"), parseBrushFromHex(it.optString("cover_gradient")), it.cover()) }
                updates.value = d.list("updates") { BookUpdate(it.getInt("id"), it.optString("title"), it.optString("author"), it.optString("latest_chapter"), it.optString("updated_at"), it.optString("cover_emoji"), parseBrushFromHex(it.optString("cover_gradient")), it.optBoolean("is_new"), it.cover()) }
                books.value = d.list("books") { AllBook(it.getInt("id"), it.optString("title"), it.optString("author"), it.optString("category"), it.optString("cover_emoji"), it.optString("cover_path"), parseBrushFromHex(it.optString("cover_gradient")), it.optInt("chapter_count"), it.optInt("word_count"), it.optInt("hot"), it.optString("status"), it.optString("updated_at")) }
                categories.value = listOf("全部") + d.list("categories") { it.optString("name") }
            }
        } catch (_: Exception) {}
    }

    LazyColumn(Modifier.fillMaxSize().background(bgColor), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("书库", color = ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                Text("🔍 搜索", color = violet, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).bouncyClickable(onClick = onSearch).padding(horizontal = 14.dp, vertical = 6.dp))
                Spacer(Modifier.width(8.dp))
                Text("✍️ 创作", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(purple).bouncyClickable { publishDraft.value = null; showPublish.value = true }.padding(horizontal = 14.dp, vertical = 6.dp))
            }
            NovelCategoryRow(listOf("小说", "漫画"), type)
        }
        // 我的书架与我的连载（点连载续写下一章）
        for ((name, entries) in listOf(
            "我的书架" to myShelf.value.map { b -> "${b.optString("cover_emoji")} ${b.optString("title")}" to { onBookClick(b.optInt("id")) } },
            "我的连载" to mySeries.value.map { d -> "${d.coverEmoji} ${d.title} · ${d.chapterCount} 章 ✍️" to { publishDraft.value = d; showPublish.value = true } }
        )) if (entries.isNotEmpty()) item {
            SectionTitle(name, Modifier.padding(horizontal = 22.dp))
            LazyRow(contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(entries) { (label, onClick) ->
                    Text(label, color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(13.dp)).background(Color.White).bouncyClickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp))
                }
            }
        }
        item { NovelBannerRowContent(onBookClick, banners)(this) }
        item { NovelListItemContent(onBookClick, editors) }
        item {
            SectionTitle("排行榜", Modifier.padding(horizontal = 22.dp))
            LazyRow(contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(rankTypes.size) { NovelAllListItem(rankTypes, it, rankType) }
            }
        }
        items(ranks.value.size) { i ->
            val r = ranks.value[i]
            BookRow("${i + 1}", r.emoji, r.title, "${r.author} · 🔥 ${r.hot}", r.bg) { onBookClick(r.id) }
        }
        item {
            SectionTitle("大家都在猜", Modifier.padding(horizontal = 22.dp, vertical = 10.dp))
            LazyRow(contentPadding = PaddingValues(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(guesses.value) { g ->
                    Column(Modifier.width(90.dp).bouncyClickable { onBookClick(g.id) }) {
                        Box(Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(14.dp)).background(g.bg), contentAlignment = Alignment.Center) { Text(g.emoji, fontSize = 32.sp) }
                        Text(g.title, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("★ " + g.score, color = muted, fontSize = 10.sp)
                    }
                }
            }
        }
        item { SectionTitle("最近更新", Modifier.padding(horizontal = 22.dp, vertical = 10.dp)) }
        items(updates.value) { u ->
            BookRow(if (u.isNew) "NEW" else "", u.emoji, u.title, "${u.chapter} · ${u.time}", u.bg) { onBookClick(u.id) }
        }
        item {
            SectionTitle("全部作品", Modifier.padding(horizontal = 22.dp, vertical = 10.dp))
            NovelCategoryRow(categories.value, category)
        }
        items(books.value) { b ->
            BookRow("", b.coverEmoji, b.title, "${b.author} · ${b.category} · ${b.status} · ${b.chapterCount} 章", b.bg) { onBookClick(b.id) }
        }
    }
    if (showPublish.value) PublishBottomSheet(publishDraft.value, onDismiss = { showPublish.value = false }, onSuccess = { showPublish.value = false; version.intValue++ })
}

// 书库里的一行书：序号或标记、封面、书名和说明
@Composable
private fun BookRow(mark: String, emoji: String, title: String, meta: String, bg: androidx.compose.ui.graphics.Brush, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().bouncyClickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (mark.isNotEmpty()) Text(mark, color = pink, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.width(36.dp))
        Box(Modifier.size(40.dp, 54.dp).clip(RoundedCornerShape(8.dp)).background(bg), contentAlignment = Alignment.Center) { Text(emoji, fontSize = 20.sp) }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(meta, color = muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

private fun <T> JSONObject.list(name: String, read: (JSONObject) -> T): List<T> {
    val arr = optJSONArray(name) ?: JSONArray()
    return (0 until arr.length()).map { read(arr.getJSONObject(it)) }
}

private fun JSONObject.cover(): String? = optString("cover_path").takeIf { it.isNotBlank() && it != "null" }

// 搜索页
@Composable
private fun NovelSearchPage(onBookClick: (Int) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(0) }
    val books = remember { mutableStateOf(listOf<SearchBook>()) }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(bgColor).padding(horizontal = 22.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 返回", color = violet, fontSize = 14.sp, modifier = Modifier.weight(1f).bouncyClickable(onClick = onBack))
            Text("搜索", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(purple).bouncyClickable {
                    if (query.value.isNotBlank()) {
                        page.intValue = 0
                        books.value = emptyList()
                        scope.loadMoreSearchBooks(query, isLoading, hasMore, context, page, books)
                    }
                }.padding(horizontal = 14.dp, vertical = 8.dp))
        }
        CustomInputField("搜索书名或作者", query.value, { query.value = it })
        LazyColumn(Modifier.fillMaxSize()) {
            items(books.value.size) { NovelSearchBookItem(books.value, { b -> onBookClick(b.id) }, it) }
            if (hasMore.value) item { LoadMoreItem(scope, context, isLoading, query, hasMore, page, books) }
        }
    }
}

// 加载下一页搜索结果并追加到列表
fun CoroutineScope.loadMoreSearchBooks(
    query: MutableState<String>,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    page: MutableIntState,
    books: MutableState<List<SearchBook>>,
) {
    isLoading.value = true
    launch {
        try {
            val json = JSONObject(ApiClient.searchNovel(context, query.value, page.intValue + 1))
            if (json.optBoolean("success")) {
                val d = json.getJSONObject("data")
                books.value = books.value + d.list("books") {
                    SearchBook(it.getInt("id"), it.optString("title"), it.optString("author"), it.optString("type"), it.optString("category"),
                        it.optString("cover_emoji"), it.optString("cover_gradient"), it.cover(), it.optString("description"), it.optDouble("rating", 0.0).toFloat(), it.optString("status"))
                }
                page.intValue += 1
                hasMore.value = d.optBoolean("has_more")
            }
        } catch (_: Exception) {
        } finally {
            isLoading.value = false
        }
    }
}

// 作品详情：书架、章节、书评
@Composable
private fun NovelDetailPage(novelId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val novel = remember { mutableStateOf<JSONObject?>(null) }
    val chapters = remember { mutableStateOf(listOf<ReaderChapter>()) }
    val reviews = remember { mutableStateOf(listOf<NovelReview>()) }
    val isCollected = remember { mutableStateOf(false) }
    val showReviewDialog = remember { mutableStateOf(false) }
    val reading = remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(novelId) {
        try {
            val json = JSONObject(ApiClient.getNovelDetail(context, novelId))
            if (json.optBoolean("success")) {
                val d = json.getJSONObject("data")
                novel.value = d.getJSONObject("novel")
                isCollected.value = d.getJSONObject("novel").optBoolean("is_favorite")
                chapters.value = d.list("chapters") { ReaderChapter(it.getInt("id"), it.optInt("chapter_no"), it.optString("title"), it.optString("summary"), "") }
                reviews.value = novelReviewsOf(d)
            }
        } catch (_: Exception) {}
    }
    val readIndex = reading.value
    if (readIndex != null) {
        NovelReaderPage(novelId, chapters.value, readIndex, onBack = { reading.value = null })
        return
    }
    BackHandler(onBack = onBack)
    val n = novel.value
    Column(Modifier.fillMaxSize().background(bgColor).verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("‹ 返回", color = violet, fontSize = 14.sp, modifier = Modifier.bouncyClickable(onClick = onBack))
        if (n == null) return@Column
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(90.dp, 120.dp).clip(RoundedCornerShape(14.dp)).background(parseBrushFromHex(n.optString("cover_gradient"))), contentAlignment = Alignment.Center) {
                Text(n.optString("cover_emoji"), fontSize = 40.sp)
            }
            Spacer(Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(n.optString("title"), color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("${n.optString("author")} · ${n.optString("category")} · ${n.optString("status")}", color = muted, fontSize = 12.sp)
                Text("★ " + n.optString("rating"), color = pink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text(n.optString("description"), color = ink2, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BouncyGradientButton(text = if (isCollected.value) "已在书架" else "加入书架", onClick = { scope.launch { toggleNovelCollection(context, novelId, isCollected) } })
            BouncyGradientButton(text = "写书评", onClick = { showReviewDialog.value = true })
        }
        if (showReviewDialog.value) NovelReviewDialog(novelId, showReviewDialog, reviews)
        SectionTitle("目录")
        chapters.value.forEachIndexed { i, c ->
            Text("第${c.chapterNo}章 ${c.title}", color = ink, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().bouncyClickable { reading.value = i }.padding(vertical = 6.dp))
        }
        SectionTitle("书评 (${reviews.value.size})")
        reviews.value.forEach { r ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)) {
                Text("${r.avatar} ${r.nickname}  ${"★".repeat(r.rating)}  ${r.date}", color = muted, fontSize = 11.sp)
                Text(r.content, color = ink, fontSize = 13.sp)
            }
        }
    }
}

// 书评卡片：选择星级并填写内容
@Composable
private fun NovelReviewDialog(novelId: Int, showReviewDialog: MutableState<Boolean>, reviews: MutableState<List<NovelReview>>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val rating = remember { mutableIntStateOf(5) }
    val content = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("写书评", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Row {
            (1..5).forEach { star ->
                Text(if (star <= rating.intValue) "★" else "☆", color = pink, fontSize = 26.sp, modifier = Modifier.bouncyClickable { rating.intValue = star })
            }
        }
        CustomInputField("说说你的感受", content.value, { content.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CancelButton("取消", true) { showReviewDialog.value = false }
            ConfirmButton("发布", false) { scope.launch { submitNovelReview(context, novelId, rating.intValue, content.value, showReviewDialog, reviews) } }
        }
    }
}

// 阅读器：逐章加载正文并上报阅读进度
@Composable
private fun NovelReaderPage(novelId: Int, chapters: List<ReaderChapter>, startIndex: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val index = remember { mutableIntStateOf(startIndex) }
    val chapter = remember { mutableStateOf<ReaderChapter?>(null) }
    BackHandler(onBack = onBack)
    LaunchedEffect(index.intValue) {
        val brief = chapters[index.intValue]
        try {
            val json = JSONObject(ApiClient.getNovelChapter(context, novelId, brief.id))
            if (json.optBoolean("success")) {
                chapter.value = brief.copy(content = json.getJSONObject("data").getJSONObject("chapter").optString("content"))
                reportNovelReadProgress(context, novelId, brief)
            }
        } catch (_: Exception) {}
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFFDFBF7)).verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("‹ 目录", color = violet, fontSize = 14.sp, modifier = Modifier.bouncyClickable(onClick = onBack))
        val c = chapter.value ?: return@Column
        Text("第${c.chapterNo}章 ${c.title}", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(c.content, color = ink, fontSize = 16.sp, lineHeight = 28.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (index.intValue > 0) BouncyGradientButton(text = "上一章", onClick = { index.intValue -= 1 })
            if (index.intValue < chapters.size - 1) BouncyGradientButton(text = "下一章", onClick = { index.intValue += 1 })
        }
    }
}
