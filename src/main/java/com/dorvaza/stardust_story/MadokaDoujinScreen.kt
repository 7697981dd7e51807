/*
 * 同人作品 (doujin works) of the Madoka home: the counters bar (novels, artworks, authors, today),
 * the hot top three, the featured grid, the authors row, the category chips and the works grid,
 * all from one madoka_doujin_home load that runs again whenever a work's detail closes or a work is
 * published. A tapped work opens its detail, a tapped author the author's page; the top bar opens
 * the publish sheet and the my-works sheet. The work cards and the counter pieces follow the
 * screen.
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MadokaDoujinScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val djStories = remember { mutableStateOf(0) }
    val djArts = remember { mutableStateOf(0) }
    val djAuthors = remember { mutableStateOf(0) }
    val djToday = remember { mutableStateOf(0) }
    val djHot = remember { mutableStateOf<List<DjWork>>(emptyList()) }
    val djFeatured = remember { mutableStateOf<List<DjWork>>(emptyList()) }
    val djWorks = remember { mutableStateOf<List<DjWork>>(emptyList()) }
    val djAuthorList = remember { mutableStateOf<List<DjAuthor>>(emptyList()) }
    val currentCat = remember { mutableStateOf("all") }
    val detailWork = remember { mutableStateOf<DjWork?>(null) }
    val profileAuthor = remember { mutableStateOf<DjAuthor?>(null) }
    val showPublish = remember { mutableStateOf(false) }
    val showMyWorks = remember { mutableStateOf(false) }
    val published = remember { mutableStateOf(0) }

    LaunchedEffect(detailWork.value, published.value) {
        if (detailWork.value == null) loadDoujinHome(context, djStories, djArts, djAuthors, djToday, djHot, djFeatured, djWorks, djAuthorList)
    }

    val shown = djWorks.value.filter { currentCat.value == "all" || it.type == currentCat.value }
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    Box(Modifier.fillMaxSize().background(madokaBg)) {
        LazyVerticalGrid(
            GridCells.Fixed(2), Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(span = full) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { MadokaTopBar("同人作品", onBack) }
                    TopicChip("我的作品", false, onClick = { showMyWorks.value = true })
                    Box(Modifier.width(8.dp))
                    TopicChip("＋ 发布", true, onClick = { showPublish.value = true })
                }
            }
            item(span = full) { with(DjStatsRow(djStories, djArts, djAuthors, djToday)) { invoke() } }
            item(span = full) { SectionTitle("🔥 热门 TOP3") }
            item(span = full) { with(DjHotRow(djHot, detailWork)) { invoke() } }
            if (djFeatured.value.isNotEmpty()) {
                item(span = full) { SectionTitle("✦ 精选推荐") }
                items(djFeatured.value.size, itemContent = DjFeaturedGridItem(djFeatured.value, detailWork))
            }
            item(span = full) { SectionTitle("✒️ 活跃作者") }
            item(span = full) { DoujinAuthorRowItem(djAuthorList, profileAuthor)(this) }
            item(span = full) { DoujinCategoryRow(currentCat)(this) }
            items(shown.size, itemContent = DjWorkGridItem(shown, detailWork))
            if (shown.isEmpty()) item(span = full) {
                Text("这里还没有作品，来发布第一篇吧", color = muted, fontSize = 12.sp, modifier = Modifier.padding(16.dp), textAlign = TextAlign.Center)
            }
        }
        profileAuthor.value?.let { a -> DjAuthorProfile(a, detailWork) { profileAuthor.value = null } }
        if (showMyWorks.value) DjMyWorksSheet(detailWork) { showMyWorks.value = false }
        if (showPublish.value) DjPublishSheet(onDismiss = { showPublish.value = false }, onPublished = { showPublish.value = false; published.value++ })
        detailWork.value?.let { w -> MadokaDoujinDetailScreen(w.id, w.title, w.type, w.cover, w.coverPath, w.author) { detailWork.value = null } }
    }
}

// 同人主页的全部内容：统计、热门、精选、作品与作者
private suspend fun loadDoujinHome(
    context: Context,
    djStories: MutableState<Int>,
    djArts: MutableState<Int>,
    djAuthors: MutableState<Int>,
    djToday: MutableState<Int>,
    djHot: MutableState<List<DjWork>>,
    djFeatured: MutableState<List<DjWork>>,
    djWorks: MutableState<List<DjWork>>,
    djAuthorList: MutableState<List<DjAuthor>>,
) {
    try {
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "madoka_doujin_home")))
        if (!json.optBoolean("success")) {
            Toast.makeText(context, json.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
            return
        }
        val data = json.getJSONObject("data")
        val stats = data.optJSONObject("stats") ?: JSONObject()
        djStories.value = stats.optInt("stories")
        djArts.value = stats.optInt("arts")
        djAuthors.value = stats.optInt("authors")
        djToday.value = stats.optInt("today")
        djHot.value = djWorksFrom(data.optJSONArray("hot"))
        djFeatured.value = djWorksFrom(data.optJSONArray("featured"))
        djWorks.value = djWorksFrom(data.optJSONArray("works"))
        val arr = data.optJSONArray("authors")
        djAuthorList.value = (0 until (arr?.length() ?: 0)).map { i ->
            val o = arr!!.getJSONObject(i)
            DjAuthor(o.optString("name"), o.optString("emoji"), o.optLong("c1"), o.optLong("c2"), o.optInt("rank"), o.optString("avatar"), o.optInt("id"))
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}

// 一列作品（我的作品、某位作者的作品）
internal suspend fun loadDjWorks(context: Context, params: Map<String, String>, works: MutableState<List<DjWork>?>) {
    try {
        val json = JSONObject(ApiClient.post(context, params))
        if (json.optBoolean("success")) works.value = djWorksFrom(json.getJSONObject("data").optJSONArray("works"))
    } catch (_: Exception) {}
}

internal fun djWorksFrom(arr: JSONArray?): List<DjWork> = (0 until (arr?.length() ?: 0)).map { i ->
    val o = arr!!.getJSONObject(i)
    DjWork(
        o.optString("id"), o.optString("title"), o.optString("author"), o.optString("type"), o.optString("cover"),
        o.optLong("c1"), o.optLong("c2"), o.optInt("likes"), o.optInt("views"), o.optInt("chapters"),
        o.optString("cover_path"), o.optString("description"), o.optBoolean("is_liked")
    )
}

// 作品封面：有图用图，否则是作品的渐变底与表情
@Composable
internal fun DjCover(work: DjWork, modifier: Modifier, fontSize: Int) =
    SmartAvatar(work.coverPath.ifEmpty { work.cover }, modifier, Brush.linearGradient(listOf(Color(work.c1), Color(work.c2))), fontSize)

@Composable
internal fun DjHotCard(work: DjWork, rank: Int, onClick: () -> Unit) {
    Column(Modifier.width(124.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).bouncyClickable(onClick = onClick).padding(8.dp)) {
        Box {
            DjCover(work, Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(12.dp)), 36)
            Text(
                "TOP $rank", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(6.dp).clip(RoundedCornerShape(8.dp)).background(pink).padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }
        Text(work.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Text("❤ ${work.likes}", color = muted, fontSize = 11.sp)
    }
}

@Composable
internal fun DjFeaturedCard(work: DjWork, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Brush.linearGradient(listOf(Color(0xFFFFF0F6), Color(0xFFF3EEFF)))).bouncyClickable(onClick = onClick).padding(10.dp)) {
        DjCover(work, Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(14.dp)), 40)
        Text(work.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        Text("✦ 精选 · ${work.author}", color = violet, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
internal fun DjWorkCard(work: DjWork, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).bouncyClickable(onClick = onClick).padding(10.dp)) {
        DjCover(work, Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(12.dp)), 32)
        Text(work.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Text(work.author, color = ink2, fontSize = 11.sp, maxLines = 1)
        Text("${if (work.type == "novel") "小说 · ${work.chapters} 章" else "画作"} · ❤ ${work.likes}", color = muted, fontSize = 10.5.sp)
    }
}

// 统计栏里的一项
@Composable
internal fun RowScope.DjStat(value: String, label: String) {
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = purple, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun DjDivider() {
    Box(Modifier.width(1.dp).height(26.dp).background(Color(0x33A78BFA)))
}
