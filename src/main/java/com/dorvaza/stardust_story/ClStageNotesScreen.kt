/*
 * Shows a feed of stage-play notes with tag filters, a three-column stats bar, paging on scroll, a
 * compose sheet and a full-screen detail overlay. All state is held in remembered values that this
 * screen owns and hands to loadNotes and the child composables, which read and write the same
 * objects. A filter change clears the list and loads page 1. Scrolling near the end loads the next
 * page, and a successful publish reloads page 1 and the stats. The detail overlay is drawn last,
 * so it covers everything else, and the back button closes it before leaving the screen.
 */
package com.dorvaza.stardust_story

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════
//  配色 / 标签
// ═══════════════════════════════════════════════════════════════
private val SnPink     = Color(0xFFD8737A)
private val SnPinkL    = Color(0xFFF5B7B1)
private val SnPinkPale = Color(0xFFFDF2F1)
private val SnPinkSoft = Color(0xFFFADBD8)
private val SnInk      = Color(0xFF4A3D3A)
private val SnInk2     = Color(0xFF8A7A72)
private val SnMuted    = Color(0xFFB8A8A0)
private val SnLine     = Color(0xFFF0E8E2)
private val SnBg       = Color(0xFFFCF8F3)
private val SnPaper    = Color(0xFFFDFBF7)

/**
 * The order matters: the first entry is the fallback that snTag returns. Each key is matched
 * against the tag strings found in note data and in the stats' hot_tag.
 */
private val SN_TAGS = listOf(
    SnTag("inspire",   "灵感闪现", "💡", Color(0xFFFFF3D6), Color(0xFFC08A2E)),
    SnTag("rehearsal", "排练手记", "📝", Color(0xFFE8F3FF), Color(0xFF4A7FB5)),
    SnTag("short",     "短篇片段", "📖", Color(0xFFEAF7EF), Color(0xFF3E8E5A)),
    SnTag("brain",     "角色脑洞", "🧠", Color(0xFFF3EBFF), Color(0xFF7A5EC2)),
)

/**
 * An unknown or blank key never fails. For example, snTag("xyz") returns the "inspire" entry, so
 * its label 灵感闪现 is shown.
 */
private fun snTag(key: String) = SN_TAGS.firstOrNull { it.key == key } ?: SN_TAGS[0]

// ═══════════════════════════════════════════════════════════════
//  主屏
// ═══════════════════════════════════════════════════════════════
@Composable
fun ClStageNotesScreen(onBack: () -> Unit, initialNoteId: Int = 0) {
    val ctx = LocalContext.current
    // Replaced wholesale, never mutated in place, so Compose sees each change. Like changes from
    // the detail page also map a new list into it.
    val notes     = remember { mutableStateOf<List<SnNote>>(emptyList()) }
    // The initial value "all" is the selection that the All chip works with. Writing any value
    // restarts the effect keyed on it below.
    val filter    = remember { mutableStateOf("all") }
    // Non-null means the detail overlay is open. Null shows the feed.
    val detail    = remember { mutableStateOf<SnNote?>(null) }
    // The current page number. It starts at 1 and is raised only by the scroll collector.
    val page      = remember { mutableIntStateOf(1) }
    val hasMore   = remember { mutableStateOf(true) }
    // Guards against overlapping page requests. The scroll path sets it true itself before calling
    // loadNotes.
    val loading   = remember { mutableStateOf(false) }
    val scope     = rememberCoroutineScope()

    // Keyed on the id, so it runs once per distinct id. Only a positive id opens that note's
    // detail straight away, without waiting for the feed.
    LaunchedEffect(initialNoteId) {
        if (initialNoteId > 0) {
            try {
                // The reply is cast to String. A different type throws, which the catch below
                // swallows, so the overlay simply stays closed.
                val resp = ApiClient.post(ctx, mapOf(
                    "action" to "cl_stage_note_detail", "note_id" to initialNoteId.toString()
                )) as String
                // Proceeds only when success is true. A missing "data" or "note" object throws
                // from getJSONObject and is caught, leaving detail null.
                org.json.JSONObject(resp).takeIf { it.optBoolean("success") }
                    ?.getJSONObject("data")?.getJSONObject("note")?.let { n ->
                        val imgs = mutableListOf<String>()
                        val arr = n.optJSONArray("images")
                        // Empty strings and non-string entries are skipped, so imageUrls holds
                        // only non-empty URLs.
                        if (arr != null) for (i in 0 until arr.length()) { val u = arr.optString(i, ""); if (u.isNotEmpty()) imgs.add(u) }
                        // Missing fields fall back to defaults: tag "inspire", author 旅人, 0 for
                        // the numbers and false for is_liked.
                        detail.value = SnNote(
                            id = n.optInt("id"), tag = n.optString("tag", "inspire"),
                            title = n.optString("title"), content = n.optString("content"),
                            author = n.optString("author", "旅人"), avatar = n.optString("avatar", ""),
                            likes = n.optInt("likes"), comments = n.optInt("comments"),
                            time = n.optString("time"), isLiked = n.optBoolean("is_liked"),
                            imageUrls = imgs, userId = n.optInt("user_id"))
                    }
            } catch (_: Exception) {}
        }
    }

    // 统计
    val statTotal = remember { mutableIntStateOf(0) }
    val statToday = remember { mutableIntStateOf(0) }
    // An empty string means the server gave no hot tag, and the stats cell then shows a dash.
    val statHot   = remember { mutableStateOf("") }

    // 发布弹窗
    val showSheet = remember { mutableStateOf(false) }

    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // Clearing the list and resetting hasMore before the fetch makes the empty/footer state and
    // the scroll trigger start fresh for the new tag. Page number 1 is passed with the reset flag
    // set to true.
    LaunchedEffect(filter.value) {
        notes.value = emptyList()
        hasMore.value = true
        loadNotes(ctx, loading, hasMore, filter, notes, page, 1, true)
    }
    LaunchedEffect(Unit) {
        try {
            // Failures only leave the counters at 0 and the hot tag empty.
            val resp = ApiClient.post(ctx, mapOf("action" to "cl_stage_stats"), false) as String
            org.json.JSONObject(resp).takeIf { it.optBoolean("success") }?.getJSONObject("data")?.let {
                statTotal.intValue = it.optInt("total", 0)
                statToday.intValue = it.optInt("today", 0)
                statHot.value = it.optString("hot_tag", "")
            }
        } catch (_: Exception) {}
    }

    // The system back button first closes an open detail. Only when no detail is open does it
    // leave the screen.
    androidx.activity.compose.BackHandler { if (detail.value != null) detail.value = null else onBack() }

    Box(Modifier.fillMaxSize().background(SnBg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // ── 顶部导航 ──
            Row(
                Modifier.fillMaxWidth().background(Color.White)
                    .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF7F0EA))
                        .bouncyClickable(pressScale = 0.90f) { onBack() },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), tint = SnInk2) }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text("🎭 舞台剧·灵感回廊", color = SnInk, fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        letterSpacing = (-0.2).sp)
                    Spacer(Modifier.height(3.dp))
                    Text("把还没演出来的那一幕，先写下来", color = SnMuted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // 统计（3 栏）
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SnStat(statTotal.intValue.toString(), "总篇数", Modifier.weight(1f))
                SnStat(statToday.intValue.toString(), "今日新增", Modifier.weight(1f))
                // The hot tag is shown by its label, not its raw key, through the same fallback
                // lookup.
                SnStat(if (statHot.value.isEmpty()) "—" else snTag(statHot.value).label, "最热标签", Modifier.weight(1f), highlight = true)
            }

            Spacer(Modifier.height(10.dp))

            // 标签筛选 chips
            androidx.compose.foundation.lazy.LazyRow(
                contentPadding = PaddingValues(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The All chip and each tag chip share the filter state, so tapping one triggers
                // the reload effect keyed on filter.
                item { ClStageNotesScreenAllChip(filter) }
                items(SN_TAGS) { ClStageNotesScreenTagsItem(it, filter) }
            }

            Spacer(Modifier.height(8.dp))

            // 无限滚动
            LaunchedEffect(listState) {
                // This turns the last visible row index into a flow. distinctUntilChanged means
                // that only a change of that index re-evaluates the load condition, not every
                // layout pass.
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                    .distinctUntilChanged()
                    .collect { idx ->
                        if (idx == null) return@collect
                        val total = notes.value.size
                        // The index counts every row. With 20 notes, the notes sit at 0–19 and the
                        // footer at 20. Index 18 gives 18 >= 18, so the next page loads. When the
                        // list is empty, total - 2 is -2, so any visible row passes this
                        // condition.
                        if (idx >= total - 2 && hasMore.value && !loading.value) {
                            // The flag is set and the page is raised before the call. A second
                            // index change during the request then fails the !loading check and
                            // cannot ask for the same page again.
                            loading.value = true; page.intValue += 1
                            loadNotes(ctx, loading, hasMore, filter, notes, page, page.intValue, false)
                        }
                    }
            }

            // 笔记列表
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 2.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The empty state is hidden while a load is running, so it does not flash before
                // the first page arrives.
                if (notes.value.isEmpty() && !loading.value) item { ClStageNotesScreenEmptyState() }
                // Each row receives the detail and notes states, so a tap can open the overlay and
                // row actions can rewrite the list.
                items(notes.value) { ClStageNotesScreenNotesItem(it, scope, ctx, detail, notes) }
                // The footer is always the last row. It reflects loading and hasMore, and its
                // index is what the scroll trigger reaches at the end.
                item { ClStageNotesScreenFooter(loading, hasMore) }
            }
        }

        // 底部记一笔
        Box(
            Modifier.align(Alignment.BottomCenter)
                .padding(start = 18.dp, end = 18.dp, bottom = 62.dp)
                .fillMaxWidth()
                .height(46.dp)
                .shadow(12.dp, RoundedCornerShape(16.dp), spotColor = SnPink.copy(0.85f))
                .clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(listOf(SnPinkL, SnPink)))
                .bouncyClickable(pressScale = 0.97f) { showSheet.value = true },
            contentAlignment = Alignment.Center,
        ) {
            // This bar floats over the list. The list's 96dp bottom padding keeps the last rows
            // from sitting under it.
            Text("✎  写下你的构思 / 片段", color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
        }

        // 发布弹窗
        if (showSheet.value) {
            // The sheet stays composed only while showSheet is true. Both callbacks set it false.
            SnComposeSheet(
                onDismiss = { showSheet.value = false },
                onSubmit = {
                    // 发布成功后关闭弹窗，刷新列表与统计
                    scope.launch {
                        showSheet.value = false
                        // The list is reloaded from page 1 in reset mode, so the new note can
                        // appear.
                        loadNotes(ctx, loading, hasMore, filter, notes, page, 1, true)
                        try {
                            // The same stats request as the initial effect is repeated here, so
                            // the counters include the new note. A failure again leaves the old
                            // values.
                            val resp = ApiClient.post(ctx, mapOf("action" to "cl_stage_stats"), false) as String
                            org.json.JSONObject(resp).takeIf { it.optBoolean("success") }?.getJSONObject("data")?.let {
                                statTotal.intValue = it.optInt("total", 0)
                                statToday.intValue = it.optInt("today", 0)
                                statHot.value = it.optString("hot_tag", "")
                            }
                        } catch (_: Exception) {}
                    }
                },
            )
        }

        // 详情浮层
        detail.value?.let { n ->
            SnDetailPage(n, onBack = { detail.value = null }, onLikeResult = { id, liked, likes ->
                notes.value = notes.value.map { nt ->
                    if (nt.id == id) nt.copy(likes = likes, isLiked = liked) else nt
                }
            })
        }
    }
}
