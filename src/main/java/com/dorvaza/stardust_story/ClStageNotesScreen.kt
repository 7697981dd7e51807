/*
 * Shows a feed of stage-play notes with tag filters, a three-column stats bar, paging on scroll, a
 * compose sheet and a full-screen detail overlay. All state is held in remembered values that this
 * screen owns and hands to loadNotes and the child composables, which read and write the same
 * objects. A filter change clears the list and loads page 1. Scrolling near the end loads the next
 * page, and a successful publish reloads page 1 and the stats. The detail overlay is drawn last,
 * so it covers everything else, and the back button closes it before leaving the screen.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.json.JSONObject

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
    // The last page that loaded. It starts at 1; the scroll collector asks loadNotes for the next.
    val page      = remember { mutableIntStateOf(1) }
    val hasMore   = remember { mutableStateOf(true) }
    // Guards against overlapping page requests. loadNotes sets it while a page is on its way.
    val loading   = remember { mutableStateOf(false) }
    val scope     = rememberCoroutineScope()

    // Keyed on the id, so it runs once per distinct id. Only a positive id opens that note's
    // detail straight away, without waiting for the feed.
    LaunchedEffect(initialNoteId) {
        if (initialNoteId > 0) {
            try {
                // A failed request throws, which the catch below
                // swallows, so the overlay simply stays closed.
                val resp = ApiClient.post(ctx, mapOf(
                    "action" to "cl_stage_note_detail", "note_id" to initialNoteId.toString()
                ))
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
                            likes = n.optInt("likes"), cmts = n.optInt("comments"),
                            time = n.optString("time"), liked = n.optBoolean("is_liked"),
                            images = imgs, authorId = n.optInt("user_id"))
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
            val resp = ApiClient.post(ctx, mapOf("action" to "cl_stage_stats"), false)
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
                SnStat(if (statHot.value.isEmpty()) "—" else snTag(statHot.value).label, "最热标签", Modifier.weight(1f), small = true)
            }

            Spacer(Modifier.height(10.dp))

            // 标签筛选 chips
            androidx.compose.foundation.lazy.LazyRow(
                contentPadding = PaddingValues(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The All chip and each tag chip share the filter state, so tapping one triggers
                // the reload effect keyed on filter.
                item { SnChip("全部", filter.value == "all") { filter.value = "all" } }
                items(SN_TAGS.size) { TagItemContent(SN_TAGS, filter)(this, it) }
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
                            // loadNotes sets the loading flag before it asks, so a second index
                            // change during the request fails the !loading check, and it raises
                            // the page only once that page has come back.
                            loadNotes(ctx, loading, hasMore, filter, notes, page, page.intValue + 1, false)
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
                if (notes.value.isEmpty() && !loading.value) item { Text("还没有人写下灵感，来记第一笔吧", color = SnMuted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), textAlign = TextAlign.Center) }
                // Each row receives the detail and notes states, so a tap can open the overlay and
                // row actions can rewrite the list.
                items(notes.value.size) { NoteItemContent(notes.value, scope, ctx, detail, notes)(this, it) }
                // The footer is always the last row. It reflects loading and hasMore, and its
                // index is what the scroll trigger reaches at the end.
                item { Text(if (loading.value) "加载中…" else if (!hasMore.value && notes.value.isNotEmpty()) "— 没有更多了 —" else "", color = SnMuted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), textAlign = TextAlign.Center) }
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
                onSubmitted = {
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
                            val resp = ApiClient.post(ctx, mapOf("action" to "cl_stage_stats"), false)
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
            SnDetailPage(n, onBack = { detail.value = null }, onAction = { id, liked, likes ->
                notes.value = notes.value.map { nt ->
                    if (nt.id == id) nt.copy(likes = likes, liked = liked) else nt
                }
            })
        }
    }
}

/*
 * Drives a paged notes list and a single-note detail view over Compose state holders that the
 * caller passes in. Small getters and setters wrap each MutableState or MutableIntState, so the
 * loaders read and write state in one place. loadNotes posts a page request, maps each JSON note
 * into an SnNote, and either replaces or extends the list. It uses the loading and hasMore flags
 * to skip overlapping or needless requests. loadFullNote refreshes the open note from a detail
 * request, while onBack and onDialogConfirm handle navigation and confirmed actions.
 */
private fun getNotes(state: MutableState<List<SnNote>>): List<SnNote> = state.value

private fun getFilter(state: MutableState<String>): String = state.value

private fun getNote(state: MutableState<SnNote?>): SnNote? = state.value

private fun getPage(state: MutableIntState): Int = state.intValue

private fun getLoading(state: MutableState<Boolean>): Boolean = state.value

private fun getHasMore(state: MutableState<Boolean>): Boolean = state.value

private fun setHasMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

suspend fun loadNotes(
    context: Context,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    filter: MutableState<String>,
    notes: MutableState<List<SnNote>>,
    page: MutableIntState,
    pageNumber: Int,
    reset: Boolean
) {
    // A reset always goes ahead, even mid-load or after the last page. Otherwise a call made while
    // loading, or after has_more came back false, does nothing: once page 3 returns has_more
    // false, a later non-reset call for page 4 returns at once.
    if (!reset && (getLoading(loading) || !getHasMore(hasMore))) return
    setLoading(loading, true)
    try {
        val result = ApiClient.post(context, mapOf(
            "action" to "cl_stage_notes",
            "page" to pageNumber.toString(),
            "filter" to getFilter(filter)
        ))
        val json = JSONObject(result)
        // When success is false, the list, page and hasMore keep their old values, and only the
        // loading flag changes, in finally.
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val arr = data.optJSONArray("notes")
            val list = mutableListOf<SnNote>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val imgsArr = arr.getJSONObject(i).optJSONArray("images")
                    val imgs = mutableListOf<String>()
                    if (imgsArr != null) {
                        for (j in 0 until imgsArr.length()) {
                            val u = imgsArr.optString(j, "")
                            // Empty or missing entries are dropped, so images holds only non-empty
                            // strings.
                            if (u.isNotEmpty()) imgs.add(u)
                        }
                    }
                    // A note with an empty summary shows its content instead.
                    val summaryText = obj.optString("summary")
                        .ifEmpty { obj.optString("content") }
                    val noteId = obj.optInt("id")
                    val avatar = obj.optString("avatar", "")
                    list.add(SnNote(
                        id = noteId,
                        tag = obj.optString("tag", "inspire"),
                        title = obj.optString("title"),
                        content = summaryText,
                        author = obj.optString("author", "旅人"),
                        avatar = avatar,
                        likes = obj.optInt("likes"),
                        cmts = obj.optInt("comments"),
                        time = obj.optString("time"),
                        liked = obj.optBoolean("is_liked"),
                        images = imgs,
                        authorId = obj.optInt("user_id"),
                    ))
                }
            }
            // A reset replaces the list; otherwise the new page is appended, so 20 held notes plus
            // 10 fetched gives 30, with no check for repeated ids.
            val merged = if (reset) list else getNotes(notes) + list
            setStageNotes(notes, merged)
            setHasMore(hasMore, data.optBoolean("has_more", false))
            // page moves forward only after a successful parse, so a failed load leaves it at the
            // last good page.
            page.intValue = pageNumber
        }
    } catch (_: Exception) {
    } finally {
        // This runs on every path, including network and parse errors swallowed above, so the
        // loading gate in the first check never stays shut.
        setLoading(loading, false)
    }
}

/**
 * Fetches one note's detail and lays it over the note currently held in state; the list entries
 * are not changed, and any failure is silently ignored.
 */
internal suspend fun loadFullNote(context: Context, note: MutableState<SnNote?>, noteId: Int) {
    try {
        val result = ApiClient.post(context, mapOf(
            "action" to "cl_stage_note_detail",
            "note_id" to noteId.toString()
        ))
        val json = JSONObject(result)
        if (json.optBoolean("success")) {
            val n = json.getJSONObject("data").getJSONObject("note")
            val imgsArr = n.optJSONArray("images")
            val imgs = mutableListOf<String>()
            if (imgsArr != null) {
                for (j in 0 until imgsArr.length()) {
                    val u = imgsArr.optString(j, "")
                    if (u.isNotEmpty()) imgs.add(u)
                }
            }
            val cached = getNote(note)
            // With no note held, for instance because it was closed before the reply arrived, the
            // result is null and the fetched detail is discarded rather than reopened.
            val fullNote = if (cached != null) {
                cached.copy(
                    title = n.optString("title"),
                    content = n.optString("content"),
                    likes = n.optInt("likes"),
                    cmts = n.optInt("comments"),
                    liked = n.optBoolean("is_liked"),
                    avatar = n.optString("avatar"),
                    author = n.optString("author", "旅人"),
                    time = n.optString("time"),
                    images = imgs
                )
            } else null
            setSelectedNote(note, fullNote)
        }
    } catch (_: Exception) {
    }
}

private fun getSelectedTab(state: MutableIntState): Int = state.intValue

private fun getImageIndex(state: MutableIntState): Int = state.intValue

private fun getInputText(state: MutableState<String>): String = state.value

private fun getDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Back closes an open note first; only with no note open does it leave the screen.
private fun onBack(onExit: () -> Unit, note: MutableState<SnNote?>) {
    if (getNote(note) != null) {
        setSelectedNote(note, null)
    } else {
        onExit()
    }
}

// Hides the dialog, then runs the confirmed action in the given scope.
private fun onDialogConfirm(
    scope: CoroutineScope,
    dialogVisible: MutableState<Boolean>,
    action: suspend CoroutineScope.() -> Unit
) {
    setDialogVisible(dialogVisible, false)
    // The action is launched after the dialog is hidden and is not awaited, so this returns before
    // the action finishes.
    scope.launch(block = action)
}


@Composable
private fun SnStat(value: String, label: String, modifier: Modifier = Modifier, small: Boolean = false) {
    // Shadow comes before clip so the shadow is not cut off, and clip before background so the
    // white fill gets rounded corners.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier
        .shadow(6.dp, RoundedCornerShape(14.dp), spotColor = Color(0xFFC89678).copy(alpha = 0.35f))
        .clip(RoundedCornerShape(14.dp))
        .background(Color.White)
        .padding(vertical = 9.dp)) {
        // The small flag drops the value from 14sp to 12sp, and maxLines keeps it on one row.
        Text(value, color = SnPink, fontSize = if (small) 12.sp else 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Text(label, color = SnMuted, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun SnChip(text: String, active: Boolean, onClick: () -> Unit) {
    // Clickable sits before padding, so the padded area also takes taps.
    Box(
        modifier = Modifier
            .shadow(if (active) 8.dp else 3.dp, RoundedCornerShape(13.dp),
                spotColor = if (active) Color(0xFFA78BFA).copy(alpha = 0.9f) else Color(0xFFC89678).copy(alpha = 0.5f))
            .clip(RoundedCornerShape(13.dp))
            .background(if (active) Brush.linearGradient(listOf(Color(0xFFFF8FB8), Color(0xFFA78BFA))) else SolidColor(Color.White))
            .bouncyClickable(0.95f) { onClick() }
            .padding(horizontal = 13.dp, vertical = 7.dp)
    ) {
        Text(text, color = if (active) Color.White else SnInk2, fontSize = 11.5.sp, fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Bold)
    }
}

/*
 * Draws one note as a white rounded card: a title with a tag pill, an author row with an avatar, a
 * two-line content preview, up to three images, a divider, and then the like count, comment count
 * and time. The card keeps no state of its own. Everything it shows comes from the SnNote passed
 * in. Taps go out through onClick for the card and onLike for the heart, so the caller owns the
 * liked flag and the like count and must pass an updated note before either changes on screen.
 */





@Composable
fun SnNoteCard(note: SnNote, onClick: () -> Unit, onLike: () -> Unit) {
  // The result of snTag supplies the bg, fg, emoji and label fields that the tag pill below reads.
  val t = snTag(note.tag)
  // Modifier order matters here. The shadow comes before the clip so it is drawn outside the
  // rounded shape. The clip comes before the background so the white fill gets rounded corners.
  // The click comes before the padding so the padded edge also responds to taps.
  Column(
    modifier = Modifier.fillMaxWidth()
      .shadow(
        elevation = 6.dp,
        shape = RoundedCornerShape(18.dp),
        spotColor = Color(0xFFC89678).copy(alpha = 0.35f)
      )
      .clip(RoundedCornerShape(18.dp))
      .background(Color.White)
      .bouncyClickable(pressScale = 0.985f, onClick = { onClick() })
      .padding(14.dp)
  ) {
    // Title + tag
    Row(verticalAlignment = Alignment.Top) {
      // The weight lets the title take whatever width the pill leaves, so a long title wraps
      // instead of pushing the pill off the row.
      Text(
        note.title,
        color = SnInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 20.sp,
        modifier = Modifier.weight(1f)
      )
      Spacer(Modifier.width(8.dp))
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(30.dp))
          .background(t.bg)
          .padding(horizontal = 8.dp, vertical = 3.dp)
      ) {
        // The pill text is the emoji and the label joined by one space.
        Text(t.emoji + " " + t.label, color = t.fg, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold)
      }
    }
    Spacer(Modifier.height(9.dp))

    // Author
    Row(verticalAlignment = Alignment.CenterVertically) {
      // RoundedCornerShape(50) is a percentage, which turns the 18dp box into a circle.
      Box(
        modifier = Modifier
          .size(18.dp)
          .clip(RoundedCornerShape(50))
          .background(SnPinkSoft),
        contentAlignment = Alignment.Center
      ) {
        // Avatar: 支持 URL 或 emoji 回退
        if (note.avatar.startsWith("http")) {
          // Any avatar starting with "http", https included, is loaded as an image and cropped to
          // fill the circle.
          AsyncImage(
            model = note.avatar,
            contentDescription = note.author,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
          )
        } else {
          // An empty avatar falls back to the first character of the author, so author "Lin" shows
          // "L".
          Text(note.avatar.ifEmpty { note.author.take(1) }, fontSize = 10.sp)
        }
      }
      Spacer(Modifier.width(6.dp))
      Text(
        note.author + " · " + note.time,
        color = SnMuted,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
    Spacer(Modifier.height(8.dp))

    // Content preview
    Text(
      note.content,
      color = SnInk2,
      fontSize = 12.sp,
      lineHeight = 20.sp,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis
    )

    // Image gallery || image placeholders
    if (note.images.isNotEmpty()) {
      // This gap sits inside the check, so a note without images adds no extra space.
      Spacer(Modifier.height(8.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        // Only the first three images are shown, and any beyond that are dropped. Each tile takes
        // an equal weighted share, so two images split the width in half. The gradient stays
        // visible behind a tile until its image draws.
        note.images.take(3).forEach { img ->
          Box(
            modifier = Modifier.weight(1f).height(64.dp)
              .clip(RoundedCornerShape(10.dp))
              .background(Brush.linearGradient(listOf(Color(0xFFFBE9EE), Color(0xFFEFE7FA))))
          ) {
            AsyncImage(
              model = img,
              contentDescription = null,
              modifier = Modifier.fillMaxSize(),
              contentScale = ContentScale.Crop
            )
          }
        }
      }
    }
    // This gap follows the preview whether or not any images were shown.
    Spacer(Modifier.height(10.dp))

    // Divider
    Box(Modifier.fillMaxWidth().height(1.dp).background(SnLine))
    Spacer(Modifier.height(9.dp))

    // Stats
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Likes
      Icon(
        if (note.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = "点赞",
        modifier = Modifier.size(13.dp).bouncyClickable(pressScale = 0.85f, onClick = { onLike() }),
        tint = if (note.liked) Color(0xFFE05C6E) else SnMuted
      )
      Spacer(Modifier.width(4.dp))
      // The count is printed exactly as stored in the note, so a tap on the heart does not change
      // it here.
      Text(note.likes.toString(), color = SnMuted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
      Spacer(Modifier.width(14.dp))
      // Comment
      Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "评论", modifier = Modifier.size(13.dp), tint = SnMuted)
      Spacer(Modifier.width(4.dp))
      Text(note.cmts.toString(), color = SnMuted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
      // The weighted spacer pushes the time to the right edge of the stats row.
      Spacer(Modifier.weight(1f))
      Text(note.time, color = SnMuted, fontSize = 10.sp)
    }
  }
}



/**
 * Callers own visibility: this composable never hides itself and only reports dismissal or
 * submission through the two callbacks.
 */
@Composable
private fun SnComposeSheet(onDismiss: () -> Unit, onSubmitted: () -> Unit) {
    val ctx = LocalContext.current
    // The key starts as "inspire" and is resolved to an emoji and label by snTag when the selector
    // row is drawn.
    val tagState = remember { mutableStateOf("inspire") }; var tag by tagState
    val titleState = remember { mutableStateOf("") }; var title by titleState
    val contentState = remember { mutableStateOf("") }; var content by contentState
    val imageUrisState = remember { mutableStateOf<List<Uri>>(emptyList()) }; var imageUris by imageUrisState
    // This is set before the submit coroutine starts and gates further submit taps while it is
    // true.
    val postingState = remember { mutableStateOf(false) }; var posting by postingState
    var tagOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // This caps the total at three across repeated picks. For example, with 2 images held
            // and 4 picked, remaining is 1, the toast warns, and only the first pick is appended,
            // giving 3. If 3 are already held, remaining is 0 and nothing is added. An empty
            // result, such as a cancelled picker, is ignored entirely.
            val remaining = 3 - imageUris.size
            if (remaining <= 0) {
                Toast.makeText(ctx, "最多 3 张", Toast.LENGTH_SHORT).show()
            } else {
                if (uris.size > remaining) Toast.makeText(ctx, "最多 3 张，多的已忽略", Toast.LENGTH_SHORT).show()
                imageUris = imageUris + uris.take(remaining)
            }
        }
    }

    BackHandler(onBack = onDismiss)
    val density = LocalDensity.current
    // This is the keyboard's bottom inset in pixels. It is 0 while the keyboard is hidden, which
    // is what keyboardOpen tests.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val keyboardOpen = imeBottom > 0
    val sheetMarginBottom = 35.dp
    // This is applied negated in the offset below, so an open keyboard shifts the sheet down by
    // +70dp after imePadding has raised it above the keyboard.
    val imeLift = (-70).dp

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // This limits the sheet to 85% of the available height, so the scrim stays visible above
        // it even when the form is long. The inner verticalScroll takes any overflow.
        val maxSheetHeight = maxHeight * 0.85f
        // This full-screen scrim is drawn before the sheet, so only taps outside the sheet reach
        // it and dismiss.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).bouncyClickable(pressScale = 1f, onClick = onDismiss))
        // Modifier order matters here. The bottom margin and imePadding are applied before clip
        // and background, so they stay transparent space outside the white card. The inner padding
        // comes before verticalScroll, so the padding stays fixed while the content scrolls inside
        // it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .padding(bottom = if (keyboardOpen) 0.dp else sheetMarginBottom)
                .imePadding()
                .offset(y = if (keyboardOpen) -imeLift else 0.dp)
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(Color.White)
                // Swallows taps so they don't reach the dismissing scrim behind the sheet
                .bouncyClickable(pressScale = 1f) {}
                .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("🪶 留下你的舞台剧印记", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = SnInk)
                Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = SnMuted, modifier = Modifier.size(20.dp).bouncyClickable(onClick = onDismiss))
            }
            Spacer(Modifier.height(14.dp))

            Text("📌 标题 / 主题", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = SnInk2, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            BasicTextField(
                value = title,
                onValueChange = { if (it.length <= 20) title = it },
                modifier = Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(13.dp)).background(Color.White).border(1.dp, SnLine, RoundedCornerShape(13.dp)),
                singleLine = true,
                textStyle = TextStyle(color = SnInk, fontSize = 13.sp),
                cursorBrush = SolidColor(SnPink),
                decorationBox = { snTitleDecorationBox(title, it) }
            )
            Spacer(Modifier.height(12.dp))

            Text("🏷️ 分类", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = SnInk2, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            // The dropdown shares this TopStart box with the selector row, so the menu is anchored
            // to that row.
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF8F4F1)).bouncyClickable(pressScale = 0.98f) { tagOpen = true }.padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    val t = snTag(tag)
                    Text("${t.emoji} ${t.label}", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = SnInk)
                }
                DropdownMenu(expanded = tagOpen, onDismissRequest = { tagOpen = false }) {
                    // Choosing a tag replaces the tag key. Closing is left to snTagMenuContent
                    // calling onClose, which clears tagOpen.
                    snTagMenuContent(currentTag = tag, onTagChange = { tag = it }, onClose = { tagOpen = false })
                }
            }
            Spacer(Modifier.height(12.dp))

            Text("📝 你的构思 / 片段（500 字以内）", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = SnInk2, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            BasicTextField(
                value = content,
                onValueChange = { if (it.length <= 500) content = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 200.dp).clip(RoundedCornerShape(13.dp)).background(Color.White).border(1.dp, SnLine, RoundedCornerShape(13.dp)).padding(12.dp),
                textStyle = TextStyle(color = SnInk, fontSize = 13.sp, lineHeight = 21.sp),
                cursorBrush = SolidColor(SnPink),
                decorationBox = { snContentDecorationBox(content, it) }
            )
            Spacer(Modifier.height(5.dp))
            // String.length counts UTF-16 units, so characters outside the Basic Multilingual
            // Plane, such as many emoji, count as 2 toward both this counter and the limit.
            Text("${content.length} / 500", fontSize = 10.5.sp, color = SnMuted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End)
            Spacer(Modifier.height(10.dp))

            Text("🖼️ 上传图片（最多 3 张）", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = SnInk2, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(
                    modifier = Modifier.height(36.dp).clip(RoundedCornerShape(12.dp)).background(SnPinkPale).border(1.5.dp, SnPinkL, RoundedCornerShape(12.dp)).bouncyClickable(pressScale = 0.95f) { picker.launch("image/*") }.padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) { Text("📷 选择图片", fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold, color = SnPink) }
                Spacer(Modifier.width(8.dp))
                // Tapping a thumbnail removes that image by position. The idx is captured when the
                // row is composed, and the list is rebuilt on the next recomposition, so indexes
                // stay aligned with imageUris.
                imageUris.forEachIndexed { idx, uri ->
                    Box(modifier = Modifier.padding(end = 6.dp).size(40.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF3EFF6)).bouncyClickable(pressScale = 0.9f) { imageUris = imageUris.filterIndexed { i, _ -> i != idx } }, contentAlignment = Alignment.TopStart) {
                        AsyncImage(model = uri, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            // The lambda runs on every tap of the button below. The posting check makes repeat
            // taps do nothing once a submission has started.
            val submit = {
                if (!posting) {
                    // Whitespace-only text counts as blank, so a title or body of spaces is
                    // refused with a toast and nothing is sent.
                    if (title.isBlank() || content.isBlank()) Toast.makeText(ctx, "标题和内容都要写哦", Toast.LENGTH_SHORT).show()
                    else {
                        posting = true
                        // The current values of every field are passed at launch time, and the
                        // coroutine runs in this composable's scope, so it is cancelled if the
                        // sheet leaves composition.
                        scope.launch { submitStageNote(ctx, onSubmitted, imageUrisState, postingState, tagState, titleState, contentState) }
                    }
                }
            }
            // The label switches to the in-progress text while posting is true, giving feedback
            // while the coroutine runs.
            Box(
                modifier = Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(15.dp)).background(Brush.linearGradient(listOf(SnPinkL, SnPink))).bouncyClickable(pressScale = 0.97f, onClick = submit),
                contentAlignment = Alignment.Center
            ) { Text(if (posting) "发布中…" else "✨ 发布", fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold, color = Color.White) }
        }
    }
}

/*
 * Fetches a note's comments page by page from ApiClient and merges them into Compose state, and
 * also handles like toggling, sending a comment and loading the next page. Each root comment and
 * its nested replies go into one flat list: a root carries 0 as its third SnMsg argument and a
 * reply carries its root's id. A separate map holds each root's sub_count. The loading and hasMore
 * flags stop overlapping or exhausted loads, and page records the last page that loaded, which
 * load-more turns into page + 1.
 */
// State accessors, the comment loader and click handlers of the note detail page.
// The matching setters (setDetailComments, setDetailCounts, setDetailCount, setDetailPage,
// setDetailText, setDetailReply, setDetailLikeCount) are declared with the rest of the page.

private fun getDetailLiked(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailLiked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDetailLikeCount(state: MutableIntState): Int = state.intValue

private fun getDetailComments(state: MutableState<List<SnMsg>>): List<SnMsg> = state.value

private fun getDetailCounts(state: MutableState<Map<Int, Int>>): Map<Int, Int> = state.value

internal fun getDetailPage(state: MutableIntState): Int = state.intValue

internal fun getDetailHasMore(state: MutableState<Boolean>): Boolean = state.value

internal fun setDetailHasMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getDetailLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDetailCount(state: MutableIntState): Int = state.intValue

private fun getDetailText(state: MutableState<String>): String = state.value

// 加载评论：reset 为 true 时替换列表，否则追加到已有列表
internal suspend fun snDetailLoadComments(
    context: Context,
    note: SnNote,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    comments: MutableState<List<SnMsg>>,
    subCounts: MutableState<Map<Int, Int>>,
    total: MutableIntState,
    page: MutableIntState,
    pageNum: Int,
    reset: Boolean
) {
    // 正在加载或没有更多时跳过，除非是重新加载
    if (!reset && (getDetailLoading(loading) || !getDetailHasMore(hasMore))) return
    // Setting loading before the request makes any non-reset call that arrives during it return
    // early until finally clears the flag; a reset call skips that guard, so it can run at the
    // same time.
    setDetailLoading(loading, true)
    try {
        val response = ApiClient.post(
            context,
            mapOf(
                "action" to "cl_stage_comments",
                "post_id" to note.id.toString(),
                "page" to pageNum.toString()
            )
        )
        val obj = JSONObject(response)
        // When success is false, or when parsing throws and the empty catch swallows it, every
        // state except loading keeps its old value.
        if (obj.optBoolean("success")) {
            val data = obj.getJSONObject("data")
            val arr = data.optJSONArray("comments")
            val list = ArrayList<SnMsg>()
            val counts = LinkedHashMap<Int, Int>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val rootId = item.optInt("id")
                    list.add(
                        SnMsg(
                            rootId,
                            item.optInt("user_id"),
                            0,
                            item.optString("nickname", "旅人"),
                            item.optString("avatar", ""),
                            item.optString("content"),
                            item.optString("time"),
                            likeCount = item.optInt("like_count")
                        )
                    )
                    // 楼中楼：记录每个主回复的子回复数量
                    counts[rootId] = item.optInt("sub_count", 0)
                    // Replies are added right after their root, so the flat list runs root, its
                    // replies, the next root, and so on; a reply with no reply_to field gets an
                    // empty string.
                    val subs = item.optJSONArray("subs")
                    if (subs != null) {
                        for (j in 0 until subs.length()) {
                            val sub = subs.getJSONObject(j)
                            list.add(
                                SnMsg(
                                    sub.optInt("id"),
                                    sub.optInt("user_id"),
                                    rootId,
                                    sub.optString("nickname", "旅人"),
                                    sub.optString("avatar", ""),
                                    sub.optString("content"),
                                    sub.optString("time"),
                                    sub.optString("reply_to", ""),
                                    sub.optInt("like_count")
                                )
                            )
                        }
                    }
                }
            }
            // With reset false, 10 existing items plus a page of 3 roots with 2 replies each gives
            // 19 items; with reset true the list holds only the 9 new ones.
            setDetailComments(comments, if (!reset) getDetailComments(comments) + list else list)
            // The counts map is always merged into the existing one, even on reset, and a root id
            // that appears again overwrites its earlier count.
            setDetailCounts(subCounts, getDetailCounts(subCounts) + counts)
            setDetailHasMore(hasMore, data.optBoolean("has_more", false))
            // If the response has no total, the current total is kept.
            setDetailCount(total, data.optInt("total", getDetailCount(total)))
            // Page changes only after a successful response, so a load-more that failed asks for
            // the same next page again.
            setDetailPage(page, pageNum)
        }
    } catch (_: Exception) {
    } finally {
        // Running in finally clears loading on every exit path, so a failure cannot leave later
        // loads blocked.
        setDetailLoading(loading, false)
    }
}

private fun getDetailReply(state: MutableState<SnMsg?>): SnMsg? = state.value

private fun getDetailTitle(state: MutableState<String>): String = state.value

private fun getDetailTarget(state: MutableState<Triple<Int, String, String>>): Triple<Int, String, String> = state.value

private fun getDetailMsg(state: MutableState<SnMsg?>): SnMsg? = state.value

private fun getDetailIndex(state: MutableIntState): Int = state.intValue

private fun snDetailOnStringPicked(s: String, state: MutableState<String>) {
    setDetailText(state, s)
}

// 点赞切换：先更新本地状态，再把结果回调出去
private fun snDetailToggleLike(
    onToggleLike: (Int, Boolean, Int) -> Unit,
    note: SnNote,
    isLiked: MutableState<Boolean>,
    likeCount: MutableIntState
) {
    // Optimistic toggle: unliked with count 5 becomes liked with 6, liked with 6 becomes unliked
    // with 5, and the callback receives the note id with these new values. There is no rollback
    // here.
    val liked = getDetailLiked(isLiked)
    setDetailLiked(isLiked, !liked)
    setDetailLikeCount(likeCount, getDetailLikeCount(likeCount) + if (!liked) 1 else -1)
    onToggleLike(note.id, getDetailLiked(isLiked), getDetailLikeCount(likeCount))
}

private fun snDetailOnSendClick(
    scope: CoroutineScope,
    commentText: MutableState<String>,
    replyTarget: MutableState<SnMsg?>,
    context: Context,
    note: SnNote,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    comments: MutableState<List<SnMsg>>,
    subCounts: MutableState<Map<Int, Int>>,
    total: MutableIntState,
    page: MutableIntState
) {
    // Blank text returns before anything is cleared; otherwise the trimmed text and the reply
    // target are captured first, so the inputs can be reset at once while the coroutine keeps the
    // captured values.
    if (getDetailText(commentText).isBlank()) return
    val text = getDetailText(commentText).trim()
    val target = getDetailReply(replyTarget)
    setDetailText(commentText, "")
    setDetailReply(replyTarget, null)
    scope.launch {
        addDetailComment(context, note, text, target, hasMore, loading, comments, subCounts, total, page)
    }
}

// 加载下一页评论
private fun snDetailLoadMore(
    scope: CoroutineScope,
    context: Context,
    note: SnNote,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    comments: MutableState<List<SnMsg>>,
    subCounts: MutableState<Map<Int, Int>>,
    total: MutableIntState,
    page: MutableIntState
) {
    // When page holds 1, this requests page 2 with reset false, so the usual loading and hasMore
    // guard in snDetailLoadComments still applies.
    scope.launch {
        snDetailLoadComments(
            context,
            note,
            loading,
            hasMore,
            comments,
            subCounts,
            total,
            page,
            getDetailPage(page) + 1,
            false
        )
    }
}

/*
 * Renders one comment of a threaded message list as a rounded white card: a tappable avatar, the
 * author and time, the body, a reply label and a preview of its direct replies. Replies are found
 * by scanning the whole flat list for entries whose parentId equals this message's id, so the
 * caller passes every message rather than a tree. No tap is handled here. Each tap is passed up
 * through the avatar, reply or expand callback with the message it concerns.
 */
// Colours of the stage notes screen and the composable that draws one comment bubble
// with its avatar, author line, body text and the first replies.


/**
 * Takes the message plus the full list. The function reads depth only as the number it compares
 * against the reply count for the footer.
 */
@Composable
private fun SnReplyPreviewItem(
    msg: SnMsg, allMsgs: List<SnMsg>,
    depth: Int,
    onAvatarClick: (SnMsg) -> Unit,
    onReply: (SnMsg) -> Unit,
    onExpand: (SnMsg) -> Unit
) {
    // Only direct children match. A reply to a reply names that reply as its parent, so it is not
    // collected here. An empty result hides the whole preview box.
    val replies = allMsgs.filter { it.parentId == msg.id }
    // The footer number is taken straight from depth, not from replies.size.
    val totalReplyCount = depth

    // Shadow comes before clip so it is drawn outside the rounded corners. The inner padding comes
    // after background so the white also fills the padding.
    Column(
        Modifier.fillMaxWidth()
            .padding(vertical = 5.dp)
            .shadow(4.dp, RoundedCornerShape(20.dp), spotColor = SnPink.copy(alpha = 0.06f))
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        // 楼主行
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // 可点击头像
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(50)).background(Brush.linearGradient(listOf(Color(0xFFFADBD8), Color(0xFFF5B7B1)))).bouncyClickable(0.9f) { onAvatarClick(msg) },
                contentAlignment = Alignment.Center
            ) {
                // Avatar strings that start with http are loaded as images and cropped to fill the
                // circle. Anything else is shown as text.
                if (msg.avatar.startsWith("http")) {
                    AsyncImage(msg.avatar, msg.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // An empty avatar falls back to the first character of the name, so name "abc"
                    // shows "a". If both are empty, the text is empty.
                    Text(msg.avatar.ifEmpty { msg.name.take(1) }, fontSize = 16.sp)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column all the width left after the 36dp avatar and the 12dp
            // gap.
            Column(Modifier.weight(1f)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(msg.name, color = SnInk2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(msg.time, color = SnMuted, fontSize = 11.sp)
                }
                Spacer(Modifier.height(4.dp))
                Text(msg.content, color = SnInk, fontSize = 13.5.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(6.dp))

                // 回复按钮
                Text("回复", modifier = Modifier.bouncyClickable(0.9f) { onReply(msg) }, color = SnPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)

                // 楼仲楼
                if (replies.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // Tapping anywhere in the preview box calls onExpand with the parent message,
                    // not with the tapped reply.
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFFBF7F5))
                            .bouncyClickable(0.99f) { onExpand(msg) }.padding(10.dp)
                    ) {
                        // At most the first two replies in list order are shown. Five replies
                        // still show only two.
                        replies.take(2).forEach { r ->
                            Column(Modifier.padding(vertical = 4.dp).fillMaxWidth()) {
                                Text(
                                    buildAnnotatedString {
                                        withStyle(SpanStyle(color = SnInk2, fontWeight = FontWeight.Bold)) { append(r.name) }
                                        // The "@name" part appears only when replyTo is non-empty.
                                        // Otherwise the line is just the name and a colon.
                                        if (r.replyTo.isNotEmpty()) {
                                            withStyle(SpanStyle(color = SnMuted)) { append(" 回复 ") }
                                            withStyle(SpanStyle(color = SnPink, fontWeight = FontWeight.Bold)) { append("@${r.replyTo}") }
                                        }
                                        withStyle(SpanStyle(color = SnMuted)) { append(": ") }
                                    },
                                    fontSize = 12.sp
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(r.content, color = SnInk, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.fillMaxWidth())
                            }
                        }
                        // The footer appears only when depth exceeds the number of direct replies.
                        // Depth 5 with 3 replies shows it with 5, and depth 0 never shows it.
                        if (totalReplyCount > replies.size) {
                            Spacer(Modifier.height(6.dp))
                            Text("共 $totalReplyCount 条回复，点击查看", color = SnPink, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Wraps Compose state holders in plain getter and setter functions and loads one page of replies
 * to a message from the server. `loadReplies` posts the parent id and page number through
 * `ApiClient` and parses the JSON into `SnMsg` rows. It then replaces or extends the reply list
 * and updates the total, more-pages flag and current page in the holders the caller passes in. The
 * shared `loading` flag keeps paging calls from overlapping. Every function reads or writes only
 * the holder it is given, so a getter and its setter must receive the same holder.
 */
// This file holds part of the ClStageNotesScreen top-level functions: accessors and setters for the
// sub-sheet, stage and detail state, and the loader that fetches a page of replies.

private fun subSheetReplies(value: MutableState<List<SnMsg>>): List<SnMsg> {
    // Reading `.value` inside a composable registers the read, so that composable recomposes when
    // the reply list is replaced.
    return value.value
}

private fun subSheetTotal(value: MutableIntState): Int {
    return value.intValue
}

private fun subSheetPage(value: MutableIntState): Int {
    return value.intValue
}

private fun subSheetHasMore(value: MutableState<Boolean>): Boolean {
    return value.value
}

private fun setSubSheetHasMore(value: MutableState<Boolean>, next: Boolean) {
    value.value = next
}

private fun subSheetLoading(value: MutableState<Boolean>): Boolean {
    return value.value
}

private fun setSubSheetLoading(value: MutableState<Boolean>, next: Boolean) {
    value.value = next
}

private suspend fun loadReplies(
    context: Context,
    msg: SnMsg,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    replies: MutableState<List<SnMsg>>,
    total: MutableIntState,
    pageState: MutableIntState,
    page: Int,
    reset: Boolean
) {
    // A reset reload always runs; paging on waits for the current load and stops when nothing is left
    if (!reset && (loading.value || !hasMore.value)) return
    // Set before the request so that a second non-reset call returns at the guard while this one
    // is in flight; reset calls skip that check.
    loading.value = true
    try {
        val res = ApiClient.post(
            context,
            mapOf(
                "action" to "cl_stage_replies",
                "parent_id" to msg.id.toString(),
                "page" to page.toString()
            )
        )
        // Non-JSON text throws here; the catch below swallows it and leaves replies, total and
        // page as they were.
        val json = JSONObject(res)
        // When `success` is false or absent, only the loading flag changes, so `pageState` still
        // holds the last good page.
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val list = mutableListOf<SnMsg>()
            val arr = data.optJSONArray("replies")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val m = arr.getJSONObject(i)
                    // Missing fields fall back to defaults: id 0, nickname "旅人", and empty strings
                    // for avatar, content, time and reply_to. The parent is always the sheet's
                    // message id.
                    list.add(SnMsg(m.optInt("id"), m.optInt("user_id"), msg.id, m.optString("nickname", "旅人"), m.optString("avatar", ""), m.optString("content"), m.optString("time"), m.optString("reply_to", "")))
                }
            }
            // With 20 replies shown and page 2 returning 20 more, a non-reset call yields 40; a
            // reset call keeps only the 20 new ones.
            replies.value = if (reset) list else replies.value + list
            // With no `total` in the response, the count falls back to the merged list size, e.g.
            // 40 in the example above.
            total.intValue = data.optInt("total", replies.value.size)
            // A missing `has_more` means false, so later non-reset calls return at the guard.
            hasMore.value = data.optBoolean("has_more", false)
            // Recorded only after a successful parse, so the caller can compute the next page from
            // it.
            pageState.intValue = page
        }
    } catch (e: Exception) {
    } finally {
        // In `finally` so that a failed request still clears the flag; otherwise every later
        // non-reset call would return early.
        loading.value = false
    }
}

private fun subSheetText(value: MutableState<String>): String {
    return value.value
}

private fun subSheetReplyTarget(value: MutableState<Triple<Int, String, String>?>): Triple<Int, String, String>? {
    return value.value
}

private fun subSheetMsg(value: MutableState<SnMsg?>): SnMsg? {
    return value.value
}

/**
 * Each setter assigns a new value to the holder it is given and keeps no state of its own.
 */
private fun setStageNotes(value: MutableState<List<SnNote>>, next: List<SnNote>) {
    value.value = next
}

private fun setStageText(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setSelectedNote(value: MutableState<SnNote?>, next: SnNote?) {
    value.value = next
}

private fun setStageIndex(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setStageCount(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setStagePosition(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setStageFilter(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setComposeText(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setComposeTitle(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setComposeBody(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setComposeImages(value: MutableState<List<Uri>>, next: List<Uri>) {
    value.value = next
}

private fun setDetailIndex(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setDetailComments(value: MutableState<List<SnMsg>>, next: List<SnMsg>) {
    value.value = next
}

/**
 * The default state policy skips notification when the new value equals the old one, so a map
 * changed in place and assigned back will not trigger recomposition.
 */
private fun setDetailCounts(value: MutableState<Map<Int, Int>>, next: Map<Int, Int>) {
    value.value = next
}

private fun setDetailCount(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setDetailPage(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setDetailText(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setDetailMsg(value: MutableState<SnMsg?>, next: SnMsg?) {
    value.value = next
}

private fun setDetailTitle(value: MutableState<String>, next: String) {
    value.value = next
}

private fun setDetailTarget(value: MutableState<Triple<Int, String, String>?>, next: Triple<Int, String, String>?) {
    value.value = next
}

private fun setDetailReply(value: MutableState<SnMsg?>, next: SnMsg?) {
    value.value = next
}

private fun setDetailLikeCount(value: MutableIntState, next: Int) {
    value.intValue = next
}

/**
 * Unlike `loadReplies`, this leaves total, page and the more-pages flag untouched.
 */
private fun setSubSheetReplies(value: MutableState<List<SnMsg>>, next: List<SnMsg>) {
    value.value = next
}

private fun setSubSheetTotal(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setSubSheetPage(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun setSubSheetText(value: MutableState<String>, next: String) {
    value.value = next
}

/**
 * Passing null clears the sheet's reply target.
 */
private fun setSubSheetTarget(value: MutableState<Triple<Int, String, String>?>, next: Triple<Int, String, String>?) {
    value.value = next
}

private fun setSubSheetMsg(value: MutableState<SnMsg?>, next: SnMsg?) {
    value.value = next
}


// ─── 灵感详情页（评论输入钉底，键盘弹出时贴在键盘上方）───
@Composable
private fun SnDetailPage(
    note: SnNote,
    onBack: () -> Unit,
    onAction: (Int, Boolean, Int) -> Unit = { _, _, _ -> },
) {
    // Held here because the Api calls below run in suspend functions and launched coroutines,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // Seeded once from note; remember has no key, so a later change to note.liked or note.likes is
    // not picked up while this page stays composed.
    var liked by remember { mutableStateOf(note.liked) }
    var likes by remember { mutableIntStateOf(note.likes) }
    var msgs by remember { mutableStateOf(emptyList<SnMsg>()) }
    // Maps a parent comment id to the number of its replies among the comments loaded so far, not
    // the server's full count.
    var subCounts by remember { mutableStateOf(emptyMap<Int, Int>()) }
    // cmtPage is the last page fetched and becomes the base for the next-page request; cmtHasMore
    // decides whether scrolling may ask for more.
    var cmtPage by remember { mutableIntStateOf(1) }
    var cmtHasMore by remember { mutableStateOf(false) }
    // Acts as a lock so two loads never run at once; both the scroll watcher and the reload paths
    // check it.
    var cmtLoading by remember { mutableStateOf(false) }
    var cmtTotal by remember { mutableIntStateOf(0) }
    var cmtText by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()
    val commentScroll = rememberScrollState()

    // 拉取一页评论；reset 为 true 时替换现有列表
    suspend fun loadComments(page: Int, reset: Boolean) {
        // A call made while another load is running returns without doing anything, so a reload
        // requested during pagination is dropped rather than queued.
        if (cmtLoading) return
        cmtLoading = true
        // Suspends until the page arrives; the result supplies list, total and totalPage, all used
        // below.
        val r = Api.getNoteCmts(context, note.id, page = page)
        // Paging appends to the list, so ten loaded comments plus a second page of ten gives
        // twenty; reset starts again from the fetched page alone.
        msgs = if (reset) r.list else msgs + r.list
        // Replies only, grouped by parent; loaded replies with parentId 5, 5 and 8 give {5: 2, 8:
        // 1}.
        subCounts = msgs.filter { it.parentId != 0 }.groupingBy { it.parentId }.eachCount()
        cmtTotal = r.total
        cmtPage = page
        // With totalPage 3, loading page 2 leaves cmtHasMore true and loading page 3 sets it
        // false.
        cmtHasMore = page < r.totalPage
        cmtLoading = false
    }

    // 滚到底部时加载下一页评论
    LaunchedEffect(commentScroll) {
        // Only the scroll position and the maximum scroll drive this flow; cmtHasMore and
        // cmtLoading are read when it emits, so a change in them alone does not start a new check.
        snapshotFlow { commentScroll.value to commentScroll.maxValue }.collect { (value, max) ->
            if (value >= max && cmtHasMore && !cmtLoading) loadComments(cmtPage + 1, false)
        }
    }
    // Keyed on note.id, so the first page is fetched on entry and fetched again, replacing the
    // list, if a different note id is passed in.
    LaunchedEffect(note.id) { loadComments(1, true) }

    // Each of these four values is null while its UI is hidden; setting one shows the reply chip,
    // image viewer, profile dialog or reply sheet.
    var replyTarget by remember { mutableStateOf<SnMsg?>(null) }
    var viewer by remember { mutableStateOf<String?>(null) }
    // Holds the tapped comment's userId, name and avatar.
    var profileUser by remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    var subSheetRoot by remember { mutableStateOf<SnMsg?>(null) }
    // 本地新评论的起始 id
    var nextMsgId by remember { mutableIntStateOf((note.msgs.maxOfOrNull { it.id } ?: 0) + 1) }
    // 统一 tag 映射
    val dt = snTag(note.tag)

    // Always enabled, so the system back gesture leaves the page through onBack, the same as the
    // top-bar arrow.
    BackHandler(enabled = true) { onBack() }

    // Top bar, then the scroll area with weight 1f, then the input column; the weight lets the
    // input stay at the bottom while the middle takes the rest of the height.
    Column(Modifier
        .fillMaxSize()
        .background(SnPaper)) {
        // 顶栏
        Row(Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF_F7F0EA))
                .bouncyClickable(0.9f) { onBack() }, contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), tint = SnInk2)
            }
            Spacer(Modifier.width(12.dp))
            Text("灵感详情", color = SnInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
        // 可滚动帖子正文内容 + 评论区
        Column(Modifier
            .weight(1f)
            .verticalScroll(commentScroll)
            .padding(18.dp)) {
        Text(note.title,
            color = SnInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 24.sp)
        Spacer(Modifier.height(8.dp))
        Box(Modifier
            .clip(RoundedCornerShape(30.dp))
            .background(dt.bg)
            .padding(9.dp, 3.dp)) {
            Text("${dt.emoji} ${dt.label}",
                color = dt.fg,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 作者头像：http 链接加载图片，否则显示文字
            Box(Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(50))
                .background(SnPinkSoft), contentAlignment = Alignment.Center) {
                // The avatar field is either an http URL, which is loaded as an image, or a short
                // text; an empty value falls back to the author's first character.
                if (note.avatar.startsWith("http")) {
                    AsyncImage(model = note.avatar, contentDescription = note.author,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(note.avatar.ifEmpty { note.author.take(1) }, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.width(7.dp))
            Text("${note.author} · ${note.time}",
                color = SnMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(14.dp))
        Text(note.content, color = SnInk, fontSize = 13.5.sp, lineHeight = 24.sp)
        // 帖子配图（最多 3 张，点击查看大图）
        if (note.images.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first three images are shown, each with weight 1f so they share the
                // row's width equally; a tap opens that URL in the full-screen viewer.
                note.images.take(3).forEach { u ->
                    Box(Modifier
                        .weight(1f)
                        .height(88.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brush.linearGradient(listOf(Color(0xFF_FBE9EE), Color(0xFF_EFE7FA))))
                        .bouncyClickable(0.97f) { viewer = u }) {
                        AsyncImage(model = u, contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop)
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Box(Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(SnLine))
        Spacer(Modifier.height(12.dp))
        // 点赞 / 评论数
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The toggle is applied locally first, then reported; starting at 4 likes and not
            // liked, a tap gives liked true and 5, and onAction receives (note.id, true, 5).
            Row(Modifier.bouncyClickable(0.9f) {
                liked = !liked
                likes += if (liked) 1 else -1
                onAction(note.id, liked, likes)
            }, verticalAlignment = Alignment.CenterVertically) {
                Icon(if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, "点赞",
                    Modifier.size(15.dp), tint = if (liked) Color(0xFF_E05C6E) else SnMuted)
                Spacer(Modifier.width(5.dp))
                Text("$likes",
                    color = if (liked) Color(0xFF_E05C6E) else SnMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.ChatBubbleOutline, "评论",
                    Modifier.size(15.dp),
                    tint = SnMuted)
                Spacer(Modifier.width(5.dp))
                // Uses the total the server reports, not the number of comments loaded so far.
                Text("$cmtTotal", color = SnMuted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(16.dp))
        // 评论区标题
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("💬 星尘评论",
                color = SnInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(6.dp))
            Text("共 $cmtTotal 条", color = SnMuted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        // 评论：只展示主评（root），子评归主评、不单列
        val roots = msgs.filter { it.parentId == 0 }
        // While the first page is still loading, roots is empty but the else branch runs and shows
        // the loading text instead of the empty-state prompt.
        if (roots.isEmpty() && !cmtLoading) {
            Text("还没有评论，来说第一句吧", color = SnMuted, fontSize = 11.5.sp)
        } else {
            roots.forEach { c ->
                SnCommentItem(c, msgs, subCounts[c.id] ?: 0,
                    onOpenUser = { m -> profileUser = Triple(m.userId, m.name, m.avatar) },
                    onReply = { replyTarget = it },
                    onOpenSubs = { subSheetRoot = it })
            }
            // Also shows during next-page loads, at the end of the existing list.
            if (cmtLoading) Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) { Text("加载中…", color = SnMuted, fontSize = 11.5.sp) }
        }
        Spacer(Modifier.height(16.dp))
        }
        // 评论输入（钉底，键盘贴顶露出；回复时丁丁显示在输入框上方）
        Column(Modifier
            .fillMaxWidth()
            .background(Color.White)
            .imePadding()
            .navigationBarsPadding()) {
            // 丁丁：回复对象（显示在输入框正上方）
            replyTarget?.let { t ->
                Row(Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 8.dp, end = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shown only while replyTarget is set; the reply goes out under that comment's
                    // id as parentId.
                    Text("回复 @${t.name}",
                        color = SnPink,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // Clearing replyTarget makes the next send a top-level comment again, with
                    // parentId 0.
                    Text("取消", Modifier.bouncyClickable(0.9f) { replyTarget = null },
                        color = SnMuted,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
            Row(Modifier
                .fillMaxWidth()
                .padding(18.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // An edit that would go past 100 characters is ignored as a whole, so a long paste
                // leaves the old text unchanged instead of being cut.
                BasicTextField(value = cmtText, onValueChange = { if (it.length <= 100) cmtText = it },
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(Color(0xFF_F8F4F1))
                        .border(1.dp, SnLine, RoundedCornerShape(13.dp)),
                    textStyle = TextStyle(color = SnInk, fontSize = 12.5.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(SnPink),
                    decorationBox = { inner ->
                        Box(Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                            // The placeholder appears only while the field is empty, and its
                            // wording follows the current reply target.
                            if (cmtText.isEmpty()) {
                                val target = replyTarget
                                Text(if (target != null) "回复 @${target.name}…" else "留下一句评论…",
                                    color = SnMuted, fontSize = 12.5.sp)
                            }
                            inner()
                        }
                    })
                Spacer(Modifier.width(8.dp))
                Box(Modifier
                    .size(58.dp, 42.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Brush.linearGradient(listOf(SnPinkL, SnPink)))
                    .bouncyClickable(0.95f) {
                        // Whitespace-only input is trimmed to empty and nothing is sent.
                        val t = cmtText.trim()
                        if (t.isNotEmpty()) {
                            // The input and reply chip are cleared before the request; pid is read
                            // first because the next line clears replyTarget.
                            cmtText = ""
                            val pid = replyTarget?.id ?: 0
                            replyTarget = null
                            scope.launch {
                                // Page 1 is reloaded with reset only when publishCmt returns true,
                                // which restarts paging and refreshes the reply counts; on false
                                // the typed text is already gone.
                                if (Api.publishCmt(context, note.id, t, parentId = pid)) loadComments(1, true)
                            }
                        }
                    }, contentAlignment = Alignment.Center) {
                    Text("发送", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
    // 大图查看
    viewer?.let { url ->
        Box(Modifier
            .fillMaxSize()
            .background(Color(0xFF_0B0B12))
            .bouncyClickable(1f) { viewer = null }, contentAlignment = Alignment.Center) {
            // Drawn after the main column, so it covers the whole page; a tap anywhere on it or on
            // the close button sets viewer back to null.
            AsyncImage(model = url, contentDescription = null,
                modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
            Box(Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(16.dp)
                .size(34.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.18f))
                .bouncyClickable(0.9f) { viewer = null }, contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Close, "关闭", Modifier.size(18.dp), tint = Color.White)
            }
        }
    }
    // The avatar is passed only when it is a non-empty http URL, otherwise null; both callbacks
    // simply close the dialog.
    profileUser?.let { (uid, name, av) ->
        UserProfileCardDialog(uid, name, if (av.isNotEmpty() && av.startsWith("http")) av else null,
            { profileUser = null }, { profileUser = null })
    }
    // The sheet gets the full loaded msgs list to find replies, and its change callback reloads
    // page 1 with reset.
    subSheetRoot?.let { root ->
        SnSubSheet(root, msgs, note.id, { subSheetRoot = null }, { scope.launch { loadComments(1, true) } })
    }
}

// 评论项：头像 / emoji + 姓名 + 内容 + 时间 + 点赞 ❤N + 子评论 💬N + ・
@Composable
fun SnCommentItem(
    c: SnMsg,
    all: List<SnMsg>,
    subCount: Int,
    onOpenUser: (SnMsg) -> Unit,
    onReply: (SnMsg) -> Unit,
    onOpenSubs: (SnMsg) -> Unit,
) {
    // Needed for the like, like-status and report calls, which run outside composition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as not liked until getCmtLike returns; a null result also counts as not liked.
    var liked by remember { mutableStateOf(false) }
    var likeN by remember { mutableIntStateOf(c.likeCount) }
    // Whenever the parent passes a new likeCount, for example after a reload, it replaces the
    // local optimistic count.
    LaunchedEffect(c.likeCount) { likeN = c.likeCount }
    // Fetched once per comment id; c.nid and c.id identify the comment for the like endpoints.
    LaunchedEffect(c.id) { liked = Api.getCmtLike(ctx, c.nid, c.id)?.liked ?: false }
    Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Replies get a 26 dp avatar and top-level comments 30 dp; tapping the avatar or name
            // hands this comment to onOpenUser.
            Box(Modifier.size(if (c.parentId != 0) 26.dp else 30.dp).clip(CircleShape).background(SnPinkSoft).clickable { onOpenUser(c) }, contentAlignment = Alignment.Center) {
                if (c.avatar.startsWith("http")) AsyncImage(model = c.avatar, contentDescription = c.name,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Text(c.name.take(1), color = Color.White, fontSize = if (c.parentId != 0) 9.sp else 10.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(c.name, color = SnPink, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { onOpenUser(c) })
                Spacer(Modifier.height(3.dp))
                Text(c.content, color = SnInk, fontSize = 12.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                    Text(c.time, color = SnMuted, fontSize = 10.5.sp)
                    // ❤N 点赞
                    Row(Modifier.clickable { val nl = !liked; liked = nl; likeN += if (nl) 1 else -1; scope.launch { Api.cmtLikeToggle(ctx, c.nid, c.id) } }, verticalAlignment = Alignment.CenterVertically) {
                        // The icon and count change at once on tap, while cmtLikeToggle runs in
                        // the background; its result is not read.
                        Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "赞", Modifier.size(13.dp), tint = if (liked) SnPink else SnMuted)
                        Spacer(Modifier.width(3.dp))
                        Text("$likeN", color = if (liked) SnPink else SnMuted, fontSize = 10.5.sp, fontWeight = if (liked) FontWeight.ExtraBold else FontWeight.Normal)
                    }
                    // 💬N 子评论（主评下全份子评，弹窗展示）
                    if (c.parentId == 0) Row(Modifier.clickable { onOpenSubs(c) }, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.ChatBubbleOutline, "评论", Modifier.size(13.dp), tint = SnMuted)
                        Spacer(Modifier.width(3.dp))
                        // The count comes from the parent's subCounts, so it covers only the
                        // replies loaded so far.
                        Text("$subCount", color = SnMuted, fontSize = 10.5.sp)
                    }
                }
            }
            // ・ 点击弹出“复制/回复/举报”
            var menu by remember { mutableStateOf(false) }
            // The Box anchors the dropdown to the three-dot icon; the menu flag is remembered per
            // comment row.
            Box {
                Icon(Icons.Filled.MoreHoriz, "操作", Modifier.size(14.dp).clickable { menu = true }, tint = SnMuted)
                DropdownMenu(menu, { menu = false }) {
                    // runCatching swallows any exception from looking up or writing the clipboard,
                    // so a failed copy just closes the menu.
                    DropdownMenuItem({ Text("复制") }, { menu = false; runCatching {
                        // 用系统剪贴板
                        val cb = androidx.core.content.ContextCompat.getSystemService(ctx, android.content.ClipboardManager::class.java)
                        // getSystemService may return null, in which case the safe call skips the
                        // copy.
                        cb?.setPrimaryClip(android.content.ClipData.newPlainText("评论", c.content))
                    } })
                    // Hands this comment to the page, which shows the reply chip and sets the
                    // parentId for the next send.
                    DropdownMenuItem({ Text("回复") }, { menu = false; onReply(c) })
                    // The report targets the comment's author by userId and includes the comment
                    // text in the reason.
                    DropdownMenuItem({ Text("举报", color = Color(0xFF_E85A6E)) },
                        { menu = false; scope.launch { Api.reportUserReason(ctx, c.userId, "🚨 评论：${c.content}") } }
                    )
                }
            }
        }
    }
}



/**
 * msg is the root message and list seeds its replies before any load. postId and onRefresh are
 * only passed through to the send helper.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SnSubSheet(
    msg: SnMsg, list: List<SnMsg>, postId: Int,
    onDismiss: () -> Unit, onRefresh: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Start with the replies to this message already present in the list
    val subs = remember { mutableStateOf(list.filter { it.parentId == msg.id }) }
    // Starts as the seeded reply count, so the header has a number before the first load finishes.
    // For example, three entries in list whose parentId equals msg.id show "共 3 条".
    val subTotal = remember { mutableIntStateOf(subs.value.size) }
    // Starts at 1, the same page the entry load asks for.
    val subPage = remember { mutableIntStateOf(1) }
    val loadingMore = remember { mutableStateOf(false) }
    // Starts false and is shared with the scroll watcher, which uses it to decide whether to page
    // further.
    val hasMore = remember { mutableStateOf(false) }

    // A null value hides the profile dialog. The item helpers can set it to show the dialog for a
    // user, and both dialog callbacks reset it to null.
    val cardUser = remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    // Defaults to the root message, and reply items may change it. When its id equals msg.id, no
    // "正在回复" indicator is shown.
    val replyTarget = remember { mutableStateOf(msg) }
    val replyInput = remember { mutableStateOf("") }
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Load sub-replies on entry
    LaunchedEffect(msg.id) {
        loadReplies(
            ctx, msg, loadingMore, hasMore, subs, subTotal, subPage,
            1, true
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // Created inside the sheet content, so the scroll watcher below observes exactly the list
        // that is drawn.
        val listState = rememberLazyListState()

        // Watch scroll for sub-sheet pagination
        LaunchedEffect(listState) {
            snSubSheetWatchScroll(
                listState, hasMore, loadingMore, subPage, ctx, msg, subs, subTotal
            )
        }

        Column(Modifier.fillMaxSize()) {
            // Header with total count
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                Text(
                    "全部回复",
                    color = SnInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "共 ${subTotal.intValue} 条",
                    color = SnMuted,
                    fontSize = 12.sp
                )
            }

            // LazyColumn with infinite scroll
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp)
            ) {
                item { snSubSheetRootItem(msg, cardUser) }

                // The item count comes from the current subs size. Only the index is passed, and
                // the helper reads the reply from subs itself.
                items(subs.value.size) { i ->
                    snSubSheetReplyItem(i, subs, cardUser, replyTarget)
                }

                // The placeholder follows the root item when no replies are present.
                if (subs.value.isEmpty()) {
                    item { snSubSheetEmptyItem() }
                }

                // The footer appears while a page load is in progress.
                if (loadingMore.value) {
                    item { snSubSheetLoadingItem() }
                }
            }

            // User profile card dialog
            val snSubCU = cardUser.value
            // Reading the value once into a local gives one consistent triple for the whole dialog
            // call.
            if (snSubCU != null) {
                // An avatar string is passed on only if it is non-empty and starts with "http". An
                // empty string or a relative path becomes null.
                UserProfileCardDialog(
                    snSubCU.first, snSubCU.second,
                    snSubCU.third.takeIf { it.isNotEmpty() && it.startsWith("http") },
                    { cardUser.value = null },
                    { cardUser.value = null }
                )
            }

            // Reply input
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // Show reply target indicator
                if (replyTarget.value.id != msg.id) {
                    Text(
                        "正在回复 @${replyTarget.value.name}",
                        color = SnPink,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank input does nothing. The text, the parent id and the target's userId
                    // are captured first, and then the input and target are reset at once. The
                    // coroutine keeps working on the captured values, so later typing or picking a
                    // new target doesn't affect this send.
                    fun snSubDoSend() {
                        if (replyInput.value.isNotBlank()) {
                            val txtSub = replyInput.value.trim()
                            val pidSub = replyTarget.value.id
                            val prpSub = replyTarget.value.userId
                            replyInput.value = ""
                            replyTarget.value = msg
                            scope.launch {
                                snSubSheetSendReply(
                                    ctx, postId, txtSub, msg, pidSub, prpSub, onRefresh,
                                    loadingMore, hasMore, subs, subTotal, subPage
                                )
                            }
                        }
                    }

                    // A change that would exceed the limit is dropped as a whole, not truncated.
                    // Pasting 101 characters into an empty field leaves it empty.
                    BasicTextField(
                        replyInput.value,
                        // Input is capped at 100 characters
                        { if (it.length <= 100) replyInput.value = it },
                        Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFFF8F4F1))
                            .padding(horizontal = 16.dp),
                        textStyle = TextStyle(color = SnInk, fontSize = 13.sp),
                        cursorBrush = SolidColor(SnPink),
                        decorationBox = { innerTextField ->
                            snSubSheetInputDecoration(replyInput, replyTarget, innerTextField)
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    // A round send button with a gradient fill. Tapping it runs snSubDoSend, the
                    // same path as any send from this row.
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(50))
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        SnPinkL,
                                        SnPink
                                    )
                                )
                            )
                            .bouncyClickable(0.85f, onClick = { snSubDoSend() }),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("➤", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// ─── 发布弹窗与回复弹层的小部件 ───
@Composable
private fun snTitleDecorationBox(title: String, innerTextField: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        if (title.isEmpty()) Text("给这一幕起个名字（20 字以内）", color = SnMuted, fontSize = 13.sp)
        innerTextField()
    }
}

@Composable
private fun snContentDecorationBox(content: String, innerTextField: @Composable () -> Unit) {
    Box {
        if (content.isEmpty()) Text("写下你想到的台词、场景或角色…", color = SnMuted, fontSize = 13.sp)
        innerTextField()
    }
}

@Composable
private fun snTagMenuContent(currentTag: String, onTagChange: (String) -> Unit, onClose: () -> Unit) {
    SN_TAGS.forEach { t ->
        DropdownMenuItem(
            { Text("${t.emoji} ${t.label}", color = if (t.key == currentTag) SnPink else SnInk, fontSize = 13.sp) },
            { onTagChange(t.key); onClose() }
        )
    }
}

// 回复列表滑到底部附近时加载下一页
private suspend fun snSubSheetWatchScroll(
    listState: androidx.compose.foundation.lazy.LazyListState, hasMore: MutableState<Boolean>, loading: MutableState<Boolean>,
    page: MutableIntState, context: Context, msg: SnMsg, replies: MutableState<List<SnMsg>>, total: MutableIntState
) {
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.distinctUntilChanged().collect { idx ->
        if (idx != null && idx >= listState.layoutInfo.totalItemsCount - 2 && hasMore.value && !loading.value) {
            loadReplies(context, msg, loading, hasMore, replies, total, page, page.intValue + 1, false)
        }
    }
}

// 回复弹层里的一行：头像（点开名片）、昵称、回复对象、内容和时间
@Composable
private fun snSubSheetRow(m: SnMsg, cardUser: MutableState<Triple<Int, String, String>?>, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(30.dp).clip(CircleShape).background(SnPinkSoft).clickable { cardUser.value = Triple(m.userId, m.name, m.avatar) }, contentAlignment = Alignment.Center) {
            if (m.avatar.startsWith("http")) AsyncImage(model = m.avatar, contentDescription = m.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(m.name.take(1), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(if (m.replyTo.isNotEmpty()) "${m.name} 回复 @${m.replyTo}" else m.name, color = SnPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(m.content, color = SnInk, fontSize = 12.sp, lineHeight = 19.sp)
            Text(m.time, color = SnMuted, fontSize = 10.5.sp)
        }
    }
}

@Composable
private fun snSubSheetRootItem(msg: SnMsg, cardUser: MutableState<Triple<Int, String, String>?>) = snSubSheetRow(msg, cardUser)

@Composable
private fun snSubSheetReplyItem(index: Int, replies: MutableState<List<SnMsg>>, cardUser: MutableState<Triple<Int, String, String>?>, replyTarget: MutableState<SnMsg>) {
    val m = replies.value[index]
    snSubSheetRow(m, cardUser, Modifier.padding(start = 24.dp).clickable { replyTarget.value = m })
}

@Composable
private fun snSubSheetEmptyItem() {
    Text("还没有回复", color = SnMuted, fontSize = 11.5.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), textAlign = TextAlign.Center)
}

@Composable
private fun snSubSheetLoadingItem() {
    Text("加载中…", color = SnMuted, fontSize = 11.5.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), textAlign = TextAlign.Center)
}

// 发送回复，成功后从第 1 页重载回复并刷新详情页的评论
private suspend fun snSubSheetSendReply(
    context: Context, postId: Int, text: String, root: SnMsg, parentId: Int, replyToUserId: Int, onRefresh: () -> Unit,
    loading: MutableState<Boolean>, hasMore: MutableState<Boolean>, replies: MutableState<List<SnMsg>>, total: MutableIntState, page: MutableIntState
) {
    try {
        val j = JSONObject(ApiClient.post(context, mapOf(
            "action" to "cl_stage_add_comment", "post_id" to postId.toString(), "content" to text,
            "parent_id" to parentId.toString(), "reply_to_user_id" to replyToUserId.toString()
        )))
        Toast.makeText(context, j.optString("message", "评论成功"), Toast.LENGTH_SHORT).show()
        if (j.optBoolean("success")) {
            loadReplies(context, root, loading, hasMore, replies, total, page, 1, true)
            onRefresh()
        }
    } catch (e: Exception) {}
}

@Composable
private fun snSubSheetInputDecoration(replyInput: MutableState<String>, replyTarget: MutableState<SnMsg>, innerTextField: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        if (replyInput.value.isEmpty()) Text("回复 @${replyTarget.value.name}…", color = SnMuted, fontSize = 13.sp)
        innerTextField()
    }
}
