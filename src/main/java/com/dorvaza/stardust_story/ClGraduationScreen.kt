/*
 * Shows a two-column photo wall that loads pages of photos as the user scrolls, with overlays for
 * viewing one photo and for uploading a new one. All list state lives in remembered holders
 * created in ClGraduationScreen and handed to loadPhotos. That call is made with page 1 on first
 * entry and after an upload, and with the next page number when the list nears its end. The detail
 * overlay reports like and comment changes through callbacks that rewrite the matching entry in
 * the photo list, so the wall updates without a reload. Back presses close overlays before leaving
 * the screen.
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ─── 颜色常量 ─────────────────────────────────────────────────────────────────
private val GdPink      = Color(0xFFD8737A)
private val GdPinkL     = Color(0xFFF5B7B1)
private val GdPinkPale  = Color(0xFFFDF2F1)
private val GdPinkSoft  = Color(0xFFFADBD8)
private val GdInk       = Color(0xFF4A3D3A)
private val GdInk2      = Color(0xFF8A7A72)
private val GdMuted     = Color(0xFFB8A8A0)
private val GdLine      = Color(0xFFF0E8E2)
private val GdBg        = Color(0xFFFCF8F3)

// ─── 主 Composable ────────────────────────────────────────────────────────────
@Composable
fun ClGraduationScreen(onBack: () -> Unit) {
    // The context and coroutine scope are captured here because loadPhotos takes the context, and
    // the upload callback runs outside composition, where a LaunchedEffect cannot be started.
    val context  = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // ── 数据状态 ──────────────────────────────────────────────────────────────
    val photos   = remember { mutableStateOf<List<GdPhoto>>(emptyList()) }
    val page     = remember { mutableIntStateOf(1) }
    val hasMore  = remember { mutableStateOf(true) }
    val loading  = remember { mutableStateOf(false) }
    // detail is the photo whose overlay is open, or null when none is; upload stays true while the
    // upload overlay is shown.
    var detail   by remember { mutableStateOf<GdPhoto?>(null) }
    var upload   by remember { mutableStateOf(false) }

    // 首次加载
    LaunchedEffect(Unit) { loadPhotos(context, loading, hasMore, photos, page, 1, true) }

    // Closes the detail overlay first, then the upload overlay, and calls onBack only when neither
    // is open, so each press removes one layer.
    BackHandler {
        when { detail != null -> detail = null; upload  -> upload  = false; else -> onBack() }
    }

    Box(Modifier.fillMaxSize().background(GdBg)) {

        // ── 主内容区 ────────────────────────────────────────────────────────
        Column(Modifier.fillMaxSize().statusBarsPadding()) {

            // ─ 顶部导航 ─────────────────────────────────────────────────────
            Row(
                Modifier.fillMaxWidth().background(Color.White)
                    .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This back button calls onBack directly, without the overlay checks that
                // BackHandler makes.
                Box(
                    Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF7F0EA)).bouncyClickable(0.9f, onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), tint = GdInk2)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("🌸 樱花树下的合照", color = GdInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(3.dp))
                    Text("无论走多远，回头樱花还在坡道上", color = GdMuted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.width(10.dp))
                // This button only sets the upload flag; GdUploadSheet near the end of the Box is
                // shown while that flag is true.
                Box(
                    Modifier.height(32.dp).clip(RoundedCornerShape(11.dp))
                        .background(Brush.linearGradient(listOf(GdPinkL, GdPink)))
                        .bouncyClickable(0.94f) { upload = true }.padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("📷 上传", color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold)
                }
            }

            // ─ 誓言横幅 ─────────────────────────────────────────────────────
            Box(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 10.dp, end = 18.dp)
                    .shadow(6.dp, RoundedCornerShape(16.dp),
                        spotColor = Color(0xFFC89678).copy(alpha = .35f))
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFFFFF6F8), Color(0xFFF3EEFF))))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text(
                    "「无论走多远，只要回头，樱花依然开在坡道上。」",
                    color = GdInk2, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
                )
            }

            // ─ 滚动列表 ─────────────────────────────────────────────────────
            val listState = rememberLazyListState()

            // 滚动到底自动加载更多
            LaunchedEffect(listState) {
                // Emits the index of the last visible item. Because of distinctUntilChanged, a
                // paging check runs only when that index changes, not on every scroll frame.
                snapshotFlow {
                    listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                }.distinctUntilChanged().collect { last ->
                    val total = listState.layoutInfo.totalItemsCount
                    // Fires when the last visible index falls within the final three items. For
                    // example, 10 photos give 5 rows plus the footer, so total is 6, and a last
                    // index of 3 or more asks for the next page. The loading check keeps a second
                    // request from starting while one is running, and hasMore stops requests after
                    // the last page.
                    if (last != null && hasMore.value && !loading.value && total > 0 && last >= total - 3) {
                        // Asks for the page after the current one and passes false, unlike the
                        // page-1 calls, which pass true.
                        loadPhotos(context, loading, hasMore, photos, page, page.intValue + 1, false)
                    }
                }
            }

            // The 108dp bottom padding leaves empty space after the footer.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 108.dp),
            ) {
                // The empty hint appears only after loading has finished with no photos. During
                // the first load the list is still empty, but loading is true, so the footer alone
                // is shown.
                if (photos.value.isEmpty() && !loading.value) {
                    // 空态
                    item { ClGraduationEmptyHint() }
                } else {
                    // 两列成对排布
                    items(photos.value.chunked(2).size) { rowIndex ->
                        val pair = photos.value.chunked(2)[rowIndex]
                        // Each row gets up to two photos. For example, five photos make rows
                        // [0,1], [2,3] and [4], so the last row holds one. The full list is passed
                        // as well, and a tap opens that photo in the detail overlay.
                        ClGraduationPhotoRow(pair, photos.value, onPhotoClick = { detail = it })
                    }
                    // 页脚
                    item { ClGraduationFooter(loading.value, hasMore.value) }
                }
            }
        }

        // ── 详情弹窗 ────────────────────────────────────────────────────────
        detail?.let { p ->
            GdDetailSheet(p, { detail = null }, { id, liked, likes ->
                photos.value = photos.value.map { if (it.id == id) it.copy(liked = liked, likes = likes) else it }
            }, { id ->
                photos.value = photos.value.map { if (it.id == id) it.copy(cmts = it.cmts + 1) else it }
            })
        }

        // ── 上传弹窗 ────────────────────────────────────────────────────────
        if (upload) {
            // Closing only hides the sheet. Finishing also hides it and then reloads from page 1
            // through coroutineScope, because onDone is a plain callback rather than composable
            // code.
            GdUploadSheet(
                onDismiss = { upload = false },
                onSubmit = {
                    upload = false
                    coroutineScope.launch {
                        loadPhotos(context, loading, hasMore, photos, page, 1, true)
                    }
                },
            )
        }
    }
}

/*
 * A graduation photo screen in Jetpack Compose that loads photo posts page by page from the
 * backend and shows them with a count card and derived colors. loadPhotos posts the list action
 * through ApiClient, turns each JSON item into a GdPhoto, and either replaces or extends the
 * shared photo list. It also updates the loading, has-more and page state objects that
 * ClGraduationScreen remembers and passes in. On back, the screen closes an open photo first, then
 * an open dialog, and only then calls onDismiss.
 */
private val GDBg = Color(0xFF0D0B1E)
private val GDProgress = Color(0xFFF0C27F)
private val GDBarrage = Color(0xFFFF6B8A)

// ========== API ==========

// Loads one page of photos; a reset load replaces the list and ignores the loading/has-more guard.
private suspend fun loadPhotos(
    context: Context,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    photos: MutableState<List<GdPhoto>>,
    pageState: MutableIntState,
    page: Int,
    reset: Boolean
) {
    if (!reset && (loading.value || !hasMore.value)) return
    loading.value = true
    try {
        // Only the page number varies between calls; the action name is fixed.
        val response = ApiClient.post(context, mapOf("action" to "cl_graduation_list", "page" to page.toString()))
        val json = JSONObject(response)
        // A failed response shows a long toast with the server message, falling back to a generic
        // text when no message is given; the state is then left untouched apart from clearing
        // loading.
        if (!json.optBoolean("success")) {
            Toast.makeText(context, "接口返回：" + json.optString("message", "未知错误"), Toast.LENGTH_LONG).show()
        }
        if (json.optBoolean("success")) {
            // getJSONObject throws if data is missing, which lands in the catch and leaves the
            // list unchanged.
            val data = json.getJSONObject("data")
            val items = data.optJSONArray("data")
            val list = mutableListOf<GdPhoto>()
            if (items != null) {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val images = item.optJSONArray("images")
                    val imageUrl = run {
                        // Only the first image URL is kept; with no images array, or an empty one,
                        // imageUrl is an empty string.
                        if (images != null && images.length() > 0) images.optString(0, "") else ""
                    }
                    list.add(
                        GdPhoto(
                            id = item.optInt("id"),
                            imageUrl = imageUrl,
                            cap = item.optString("message"),
                            author = item.optString("author", "旅人"),
                            avatar = item.optString("avatar", ""),
                            likes = item.optInt("likes"),
                            cmts = item.optInt("comments"),
                            time = item.optString("time"),
                            liked = item.optBoolean("is_liked")
                        )
                    )
                }
            }
            // Reset replaces the list; otherwise the page is appended, so 10 loaded plus 10 new
            // gives 20, in server order.
            photos.value = if (reset) list else photos.value + list
            // A missing has_more flag counts as false, which stops further non-reset loads.
            hasMore.value = data.optBoolean("has_more", false)
            // The page is recorded only after a successful response, so a failed load keeps the
            // previous page number.
            pageState.intValue = page
        }
    } catch (e: Exception) {
    } finally {
        // Clearing loading here runs on success, on a failed response and on a thrown exception,
        // so the guard in the first line can't stay stuck.
        loading.value = false
    }
}

// ========== UI ==========

@Composable
private fun SectionHeader(text: String) {
    Text(text, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GDProgress, letterSpacing = 1.sp, modifier = Modifier.padding(bottom = 2.dp))
}

private fun wishColor(wish: String): Color = hashColor(wish)

/**
 * Maps a string to a hue through its hashCode, so equal strings get equal colors. For a hash of
 * -725, rem gives -5, adding 360 gives 355 and the final modulo keeps 355. For a hash of 1000, rem
 * gives 280, adding 360 gives 640 and the modulo brings it back to 280.
 */
private fun hashColor(key: String): Color {
    // Stable colors based on hash of the string
    val h = key.hashCode()
    val hue = ((h.rem(360)).toFloat() + 360f) % 360f
    return Color.hsl(hue, 0.7f, 0.55f)
}

@Composable
private fun CountdownCard(photoCount: Int) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.04f)),
        modifier = Modifier.fillMaxWidth().border(1.dp, GDProgress.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
    ) {
        Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("距离毕业典礼", fontSize = 12.sp, color = Color.White.copy(alpha = 0.5f))
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${photoCount}", fontSize = 48.sp, fontWeight = FontWeight.Black, color = GDProgress)
                Text(" 张", fontSize = 16.sp, fontWeight = FontWeight.Light, color = Color.White.copy(alpha = 0.5f), modifier = Modifier.padding(start = 4.dp))
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The bar is all or nothing: any photo at all fills it to 1, and zero photos leave it
            // empty.
            val pct = if (photoCount > 0) 1f else 0f
            LinearProgressIndicator(
                progress = { pct },
                color = GDProgress,
                trackColor = Color.White.copy(alpha = 0.06f),
                modifier = Modifier.fillMaxWidth().height(3.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("毕业留影", fontSize = 11.sp, color = Color.White.copy(alpha = 0.3f))
                Text("毕业典礼", fontSize = 11.sp, color = Color.White.copy(alpha = 0.3f))
            }
        }
    }
}

/*
 * Draws one tappable photo card: a white rounded frame, tilted by the caller's angle, holding a
 * fixed-height picture area above a short caption. The picture area loads the photo's URL with
 * Coil's AsyncImage, or shows the photo's emoji centred on a pastel gradient when the URL is
 * empty. The card reads only the GdPhoto passed in and forwards taps to onClick.
 */

// 照片墙的一行：最多两张拍立得，按在整面墙中的位置左右交替倾斜
@Composable
private fun ClGraduationPhotoRow(pair: List<GdPhoto>, all: List<GdPhoto>, onPhotoClick: (GdPhoto) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        pair.forEach { photo ->
            Box(Modifier.weight(1f)) { GdPolaroidCard(photo, if (all.indexOf(photo) % 2 == 0) -2.5f else 2f) { onPhotoClick(photo) } }
        }
        if (pair.size == 1) Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun ClGraduationEmptyHint() {
    Text("还没有人贴上合照，来留下第一张吧 🌸", color = GdMuted, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp))
}

@Composable
private fun ClGraduationFooter(loading: Boolean, hasMore: Boolean) {
    Text(if (loading) "加载中…" else if (!hasMore) "— 已经到底啦 —" else "", color = GdMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
}

// Polaroid photo card: a rotated, shadowed frame with the photo or its emoji
// placeholder and a caption underneath.
@Composable
private fun GdPolaroidCard(
    photo: GdPhoto,
    rotation: Float,
    onClick: () -> Unit,
) {
    // Rotation comes first so the shadow, clip and tap area all tilt with the frame. The shadow
    // sits before the clip so clipping does not cut it away. Padding skips the bottom because the
    // caption's own vertical padding forms the bottom margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .rotate(rotation)
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(6.dp),
                spotColor = Color(0xFFC89678).copy(alpha = 0.6f),
            )
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
            .bouncyClickable(0.97f) { onClick() }
            .padding(start = 7.dp, top = 7.dp, end = 7.dp),
    ) {
        // The gradient shows behind the emoji, and anywhere the image has not drawn.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    Brush.linearGradient(listOf(Color(0xFFFBE9EE), Color(0xFFEFE7FA)))
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only an empty string selects the emoji. A non-empty but unreachable URL still goes
            // to AsyncImage.
            if (photo.imageUrl.isNotEmpty()) {
                // Crop fills the 150dp box and trims whatever does not fit its aspect ratio. The
                // caption text doubles as the accessibility description.
                AsyncImage(
                    model = photo.imageUrl,
                    contentDescription = photo.cap,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = photo.emoji, fontSize = 26.sp)
                }
            }
        }
        // For example, author "Class 3" and cap "Last day" give "Class 3 · Last day". Anything
        // past two lines ends in an ellipsis.
        Text(
            text = "${photo.author} · ${photo.cap}",
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 7.dp),
            color = GdInk2,
            fontSize = 10.5.sp,
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}


// Bottom sheet for one photo: its likes, the paged graduation wishes and a wish input.
@Composable
private fun GdDetailSheet(
    photo: GdPhoto,
    onBack: () -> Unit,
    onLike: (Int, Boolean, Int) -> Unit,
    onSubmitComment: (Int) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are seeded from photo at first composition only; remember has no key, so a
    // later photo with different values does not reset them.
    val likedState = remember { mutableStateOf(photo.liked) }; var liked by likedState
    val likesState = remember { mutableIntStateOf(photo.likes) }; val likes by likesState
    var msgs by remember { mutableStateOf(listOf<GdComment>()) }
    var cmtText by remember { mutableStateOf("") }
    var imageUrl by remember { mutableStateOf<String?>(null) }
    var cmts by remember { mutableIntStateOf(photo.cmts) }
    // Last page loaded successfully, starting at 1; the scroll watcher asks for cmtPage + 1.
    var cmtPage by remember { mutableIntStateOf(1) }
    var cmtHasMore by remember { mutableStateOf(false) }
    var cmtLoading by remember { mutableStateOf(false) }
    // Bottom inset in pixels; any value above zero is taken to mean the keyboard is showing.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // While the keyboard is open the sheet is shifted down by 70dp
    val liftY = if (imeBottom > 0) 70.dp else 0.dp
    val detailScroll = rememberScrollState()

    // Loads one page of comments; reset replaces the list instead of appending to it
    suspend fun loadComments(page: Int, reset: Boolean) {
        // Set before the fetch so that the scroll watcher's guard and the loading line both see a
        // load in progress until finally clears it.
        cmtLoading = true
        try {
            // Example: with msgs holding ids 1–10 and page 2 returning ids 10–15, the append keeps
            // the existing 10 and adds 11–15, since distinctBy keeps the first occurrence of each
            // id.
            val result = withContext(Dispatchers.IO) { gdRepo.loadComments(photo.id, page = page) }
            msgs = if (reset) result.comments else (msgs + result.comments).distinctBy { it.id }
            // Total, page and hasMore are only updated after a successful fetch. A failed page
            // therefore leaves the previous page number in place, and the next qualifying scroll
            // asks for the same page again.
            cmts = result.total
            cmtPage = page
            cmtHasMore = result.hasMore
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            gdToast(context, gdRepo.message(error, "留言加载失败"))
        } finally {
            cmtLoading = false
        }
    }

    // Keyed on photo.id, so a different photo restarts the effect and reloads page 1 with reset,
    // replacing the list.
    LaunchedEffect(photo.id) {
        loadComments(1, true)
    }
    LaunchedEffect(detailScroll) {
        // Emits whenever the scroll offset or the scrollable length changes, both in pixels. A
        // further page is requested only when hasMore is set, no load is running and at most 180
        // remain. For example, max 2000 and value 1850 leave 150, so page cmtPage + 1 is loaded.
        // If the content is shorter than the viewport, max and value are both 0, so pages keep
        // loading until the list overflows or hasMore turns false.
        snapshotFlow { detailScroll.value to detailScroll.maxValue }
            .collect { (value, max) ->
                if (!cmtHasMore || cmtLoading || max - value > 180) return@collect
                // Runs inside collect, so the next emission waits until this load returns. The
                // longer content then changes maxValue, and the distance is checked again.
                loadComments(cmtPage + 1, false)
            }
    }
    // System back closes the sheet through onBack, the same path as the backdrop and the close
    // button.
    BackHandler { onBack() }
    Box(Modifier.fillMaxSize().imePadding()) {
        // Dimmed backdrop covering the whole screen; tapping it closes the sheet.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f)).bouncyClickable(1f) { onBack() })
        // Sheet anchored at the bottom, taking 72% of the height and shifted by liftY; its click
        // handler has an empty action.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.72f).offset(y = liftY).clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)).background(Color.White).bouncyClickable(1f) {}) {
            Box(Modifier.padding(top = 9.dp).width(40.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFFEDE8F5)).align(Alignment.CenterHorizontally))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Box(Modifier.padding(top = 8.dp, end = 14.dp).size(26.dp).clip(RoundedCornerShape(50)).background(Color(0xFFF4F1F8)).bouncyClickable(0.9f) { onBack() }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = Color(0xFF999999), modifier = Modifier.size(15.dp))
                }
            }
            // weight(1f) gives the scrolling area all the height between the header and the input
            // row, which keeps the input pinned at the bottom. detailScroll here also feeds the
            // paging watcher above.
            Column(Modifier.weight(1f).verticalScroll(detailScroll).padding(horizontal = 18.dp)) {
                Column(
                    Modifier.fillMaxWidth().rotate(-1f)
                        .shadow(10.dp, RoundedCornerShape(10.dp), spotColor = Color(0xFF785A3C).copy(alpha = 0.7f))
                        .clip(RoundedCornerShape(10.dp)).background(Color.White)
                        .padding(start = 10.dp, top = 10.dp, end = 10.dp)
                ) {
                    // Tapping the photo opens the full-screen viewer only when imageUrl is not
                    // empty; otherwise the gradient placeholder stays and the tap changes nothing.
                    Box(
                        Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(4.dp))
                            .background(Brush.linearGradient(listOf(Color(0xFFFBE9EE), Color(0xFFEFE7FA))))
                            .bouncyClickable(0.98f) { if (photo.imageUrl.isNotEmpty()) imageUrl = photo.imageUrl }
                    ) {
                        if (photo.imageUrl.isNotEmpty()) {
                            AsyncImage(model = photo.imageUrl, contentDescription = photo.cap, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        }
                    }
                    Text(photo.cap, color = GdInk, fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.padding(horizontal = 4.dp, vertical = 11.dp))
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(22.dp).clip(RoundedCornerShape(50)).background(GdPinkSoft), contentAlignment = Alignment.Center) {
                        // An avatar starting with "http" is loaded as an image, and any other
                        // value is shown as text. An empty avatar falls back to the first
                        // character of the author name, so author "Lin" with no avatar shows "L".
                        if (photo.avatar.startsWith("http")) {
                            AsyncImage(model = photo.avatar, contentDescription = photo.author, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        } else {
                            Text(photo.avatar.ifEmpty { photo.author.take(1) }, fontSize = 11.sp)
                        }
                    }
                    Spacer(Modifier.width(7.dp))
                    Text("${photo.author} · ${photo.time}", color = GdMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.bouncyClickable(0.9f) {
                            // liked and the count flip locally at once, onLike receives the new
                            // values and the like is sent to the server.
                            onLikeClick(photo, likedState, likesState, onLike, scope, context)
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            contentDescription = "点赞",
                            tint = if (liked) Color(0xFFE05C6E) else GdMuted,
                            modifier = Modifier.size(15.dp)
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(likes.toString(), color = if (liked) Color(0xFFE05C6E) else GdMuted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.width(18.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "评论", tint = GdMuted, modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(5.dp))
                        Text(cmts.toString(), color = GdMuted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(GdLine))
                Spacer(Modifier.height(12.dp))
                // The header shows cmts, which holds the server total after each load rather than
                // the number of wishes currently listed.
                Text("💬 毕业祝福 · 共 $cmts 条", color = GdInk, fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(9.dp))
                // The empty hint appears only after loading has finished with no wishes, so during
                // the first load only the loading line below is visible.
                if (msgs.isEmpty() && !cmtLoading) {
                    Text("还没有毕业祝福，来写第一条吧", color = GdMuted, fontSize = 11.5.sp)
                } else {
                    msgs.forEach { comment ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            Box(Modifier.size(26.dp).clip(RoundedCornerShape(50)).background(GdPinkSoft), contentAlignment = Alignment.Center) {
                                if (comment.avatar.startsWith("http")) {
                                    AsyncImage(model = comment.avatar, contentDescription = comment.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                                } else {
                                    Text(comment.avatar.ifEmpty { comment.name.take(1) }, fontSize = 11.sp)
                                }
                            }
                            Spacer(Modifier.width(8.dp))
                            Column(
                                Modifier.weight(1f).clip(RoundedCornerShape(13.dp)).background(Color(0xFFFFFBF9))
                                    .border(1.dp, Color(0xFFF6EFEA), RoundedCornerShape(13.dp))
                                    .padding(horizontal = 11.dp, vertical = 9.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(comment.name, color = GdInk, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.weight(1f))
                                    Text(comment.time, color = GdMuted, fontSize = 9.sp)
                                }
                                Spacer(Modifier.height(3.dp))
                                Text(comment.content, color = GdInk2, fontSize = 11.5.sp, lineHeight = 18.sp)
                                Spacer(Modifier.height(4.dp))
                                Row(
                                    Modifier.bouncyClickable(0.9f) {
                                        // Comment likes go one way only: an already liked wish
                                        // ignores further taps. The wish object is updated in
                                        // place before the request, and the onFailure branch
                                        // reverts liked and the count and then shows a toast.
                                        if (comment.liked) return@bouncyClickable
                                        comment.liked = true
                                        comment.likes += 1
                                        msgs = msgs.toList()
                                        scope.launch {
                                            runCatching { withContext(Dispatchers.IO) { gdRepo.likeComment(comment.id) } }
                                                .onFailure { comment.liked = false; comment.likes -= 1; msgs = msgs.toList(); gdToast(context, gdRepo.message(it, "评论点赞失败")) }
                                        }
                                    },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = if (comment.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                                        contentDescription = "点赞",
                                        tint = if (comment.liked) Color(0xFFE05C6E) else GdMuted,
                                        modifier = Modifier.size(12.dp)
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text(comment.likes.toString(), color = if (comment.liked) Color(0xFFE05C6E) else GdMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
                // The loading line shows for the first page and for later pages alike, below
                // whatever wishes are already listed.
                if (cmtLoading) Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) { Text("加载中…", color = GdMuted, fontSize = 11.sp) }
                Spacer(Modifier.height(10.dp))
            }
            Row(Modifier.fillMaxWidth().background(Color.White).imePadding().navigationBarsPadding().padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    value = cmtText,
                    onValueChange = { if (it.length <= 150) cmtText = it },
                    textStyle = TextStyle(fontSize = 12.5.sp, color = GdInk),
                    singleLine = true,
                    cursorBrush = SolidColor(GdPink),
                    modifier = Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(13.dp)).background(Color(0xFFFAF8F6)).border(1.dp, GdLine, RoundedCornerShape(13.dp)),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxSize().padding(horizontal = 13.dp), contentAlignment = Alignment.CenterStart) {
                            // Placeholder drawn under the field's own text only while cmtText is
                            // empty.
                            if (cmtText.isEmpty()) Text("写下你的毕业祝福...", color = GdMuted, fontSize = 12.5.sp)
                            inner()
                        }
                    }
                )
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier.size(58.dp, 42.dp).clip(RoundedCornerShape(13.dp)).background(Brush.linearGradient(listOf(GdPinkL, GdPink))).bouncyClickable(0.95f) {
                        // The text is trimmed and a blank wish is ignored. The field is cleared
                        // before the request, so a second tap while sending finds it empty and
                        // sends nothing.
                        val text = cmtText.trim()
                        if (text.isEmpty()) return@bouncyClickable
                        cmtText = ""
                        scope.launch {
                            runCatching { withContext(Dispatchers.IO) { gdRepo.comment(photo.id, text) } }
                                .onSuccess { onSubmitComment(photo.id); loadComments(1, true) }
                                .onFailure { cmtText = text; gdToast(context, gdRepo.message(it, "评论发送失败")) }
                        }
                    },
                    contentAlignment = Alignment.Center
                ) { Text("发送", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) }
            }
        }
        // Full-screen viewer drawn last in the outer Box, so it covers the sheet. Tapping anywhere
        // on it, or on its close button, sets imageUrl back to null. Fit at full width shows the
        // whole photo without cropping.
        imageUrl?.let { url ->
            Box(Modifier.fillMaxSize().background(Color(0xFF0B0B12)).bouncyClickable(1f) { imageUrl = null }, contentAlignment = Alignment.Center) {
                AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth())
                Box(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).size(34.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.18f)).bouncyClickable(0.9f) { imageUrl = null }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = Color.White, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

/*
 * Drives a photo detail panel's likes and comments by reading and writing Compose state holders
 * that the caller owns and passes in. Small accessors wrap each holder's value. loadComments
 * fetches one page through ApiClient and either replaces the list or appends to it. The click
 * handlers change local state first, then post the change in a coroutine on the given scope.
 * isLoading and hasMore gate paging, and failed requests are silently ignored except when sending
 * a comment.
 */
// 详情面板状态读写辅助函数
private fun getFlag(s: MutableState<Boolean>) = s.value
private fun setFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getLikeCount(s: MutableIntState) = s.intValue
private fun getComments(s: MutableState<List<GdComment>>) = s.value
private fun getDraft(s: MutableState<String>) = s.value
private fun getTotal(s: MutableIntState) = s.intValue
private fun getPage(s: MutableIntState) = s.intValue
private fun getHasMore(s: MutableState<Boolean>) = s.value
private fun setHasMore(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun isLoading(s: MutableState<Boolean>) = s.value
private fun setLoading(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getDraftText(s: MutableState<String>) = s.value

// 加载评论：refresh 为 true 时替换列表，否则追加到已有评论之后
internal suspend fun loadComments(
    context: Context, photo: GdPhoto,
    isLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    comments: MutableState<List<GdComment>>, total: MutableIntState,
    currentPage: MutableIntState, page: Int, refresh: Boolean
) {
    // A refresh always proceeds, even while another load runs. An append returns early when a load
    // is in flight or hasMore is false, which keeps the same page from being added twice.
    if (!refresh && (isLoading(isLoading) || !getHasMore(hasMore))) return
    setLoading(isLoading, true)
    try {
        val resp = ApiClient.post(context, mapOf(
            "action" to "cl_graduation_comments",
            "post_id" to photo.id.toString(),
            "page" to page.toString()
        ))
        val json = JSONObject(resp)
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val arr = data.optJSONArray("comments")
            val list = mutableListOf<GdComment>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        GdComment(
                            id = obj.optInt("id"),
                            userId = obj.optInt("user_id"),
                            name = obj.optString("nickname", "旅人"),
                            avatar = obj.optString("avatar", ""),
                            content = obj.optString("content"),
                            time = obj.optString("time"),
                            likes = obj.optInt("like_count"),
                            liked = obj.optBoolean("is_liked")
                        )
                    )
                }
            }
            // Example: with 20 comments shown, loading page 2 with 20 more gives 40, while a
            // refresh of page 1 keeps only the 20 just fetched.
            comments.value = if (refresh) list else getComments(comments) + list
            // A missing "total" keeps the previous count rather than resetting it to zero.
            total.intValue = data.optInt("total", getTotal(total))
            // An absent "has_more" is read as false, so further appends stop.
            setHasMore(hasMore, data.optBoolean("has_more", false))
            // currentPage changes only on a successful response, so a failed load leaves the page
            // and the list as they were.
            currentPage.intValue = page
        }
    } catch (_: Exception) { } finally {
        // finally clears the flag even after network or JSON exceptions; without it, every later
        // append would be blocked.
        setLoading(isLoading, false)
    }
}

private fun onLikeClick(
    photo: GdPhoto, isLiked: MutableState<Boolean>, likeCount: MutableIntState,
    onLikeChanged: (Int, Boolean, Int) -> Unit, scope: CoroutineScope, context: Context
) {
    // Example: liked with 5 likes becomes unliked with 4. The caller gets the new values before
    // the request, and the server reply is ignored, so a failed request leaves the local state
    // flipped.
    val newLiked = !getFlag(isLiked)
    setFlag(isLiked, newLiked)
    likeCount.intValue = getLikeCount(likeCount) + if (newLiked) 1 else -1
    onLikeChanged(photo.id, getFlag(isLiked), getLikeCount(likeCount))
    scope.launch {
        try {
            ApiClient.post(context, mapOf(
                "action" to "graduation_square_like",
                "post_id" to photo.id.toString()
            ))
        } catch (_: Exception) { }
    }
}

private fun onCommentLikeClick(
    c: GdComment, comments: MutableState<List<GdComment>>, scope: CoroutineScope, context: Context
) {
    // The new values come from the tapped comment c, not from its current entry in the list. Only
    // the entry with the matching id is replaced, via copy.
    val newLiked = !c.liked
    val newLikes = c.likes + if (newLiked) 1 else -1
    comments.value = getComments(comments).map {
        if (it.id == c.id) it.copy(likes = newLikes, liked = newLiked) else it
    }
    scope.launch {
        try {
            ApiClient.post(context, mapOf(
                "action" to "cl_graduation_comment_like",
                "comment_id" to c.id.toString()
            ))
        } catch (_: Exception) { }
    }
}

private fun onSendClick(
    draftComment: MutableState<String>, scope: CoroutineScope, context: Context, photo: GdPhoto,
    onToast: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    comments: MutableState<List<GdComment>>,
    total: MutableIntState, currentPage: MutableIntState) {
    // Blank drafts send nothing. The text is trimmed and the field is cleared before the request,
    // so the draft is lost if posting fails.
    if (getDraft(draftComment).isBlank()) return
    val commentText = getDraft(draftComment).trim()
    draftComment.value = ""
    scope.launch {
        try {
            val resp = ApiClient.post(context, mapOf(
                "action" to "graduation_square_comment",
                "post_id" to photo.id.toString(),
                "content" to commentText
            ))
            val json = JSONObject(resp)
            if (json.optBoolean("success")) {
                // On success, page 1 is reloaded as a refresh, so the new comment appears in
                // server order and paging starts over.
                loadComments(context, photo, isLoading, hasMore, comments, total, currentPage, 1, true)
            } else onToast(json.optString("message", "评论失败"))
        } catch (e: Exception) { onToast("网络错误") }
    }
}


/**
 * 上传记忆弹窗：半透明蒙版[#00000073] + 底弹 sheet[radius 26 顶部]
 *  - 标题「📷 上传你的毕业记忆」+ x
 *  - 📷 上传照片（1 张） + 选择图片按钮
 *  - 💬 毕业寄语（150 字以内）输入框 + 计数
 *  - 发布按钮 linear-gradient
 */
@Composable
private fun GdUploadSheet(onDismiss: () -> Unit, onSubmit: () -> Unit) {
    // While the sheet is in composition, a back press runs onDismiss instead of the default back
    // handling.
    BackHandler { onDismiss() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects so the same holders can be passed to submitClicked,
    // which can read and write them. The delegated vars below are only views onto these holders.
    val uriState = remember { mutableStateOf<Uri?>(null) }
    val messageState = remember { mutableStateOf("") }
    val submittingState = remember { mutableStateOf(false) }
    var selectedUri by uriState
    var message by messageState
    // Read-only here, so only code given submittingState can change the flag.
    val isSubmitting by submittingState

    val density = LocalDensity.current
    // The keyboard counts as visible only when the IME bottom inset is positive. A closed keyboard
    // gives 0, which makes this false.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    // GetContent delivers null when the picker is cancelled, and the let then keeps the earlier
    // selection instead of clearing it.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { selectedUri = it }
    }

    // The outer imePadding lifts the whole layer, scrim and sheet, above the keyboard.
    Box(Modifier.fillMaxSize().imePadding()) {
        // The scrim is drawn first so the sheet lies above it. Any tap that reaches it dismisses
        // the sheet.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .bouncyClickable(1f) { onDismiss() }
        )
            // While the keyboard shows, the 35dp bottom gap is dropped and the sheet is shifted
            // 72dp down. Clip and background come after these, so they shape the visible card. The
            // empty click handler consumes taps inside the card so they never reach the dismissing
            // scrim. verticalScroll comes last, so content scrolls once it passes the 540dp cap.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .heightIn(max = 540.dp)
                    .padding(bottom = if (imeVisible) 0.dp else 35.dp)
                    .imePadding()
                    .offset(y = if (imeVisible) 72.dp else 0.dp)
                    .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .background(Color.White)
                    .bouncyClickable(1f) { /* 吞点击 */ }
                    .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 22.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // 头：标题 + x
                Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text("📷 上传你的毕业记忆", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = GdInk)
                    // The close icon dismisses exactly as the scrim and back key do.
                    Icon(Icons.Outlined.Close, "关闭", modifier = Modifier.size(20.dp).bouncyClickable { onDismiss() }, tint = GdMuted)
                }
                Spacer(Modifier.height(14.dp))

                // 照片上传
                Text("🖼️ 上传照片（1 张）", color = GdInk2, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
                Box(
                    Modifier.height(36.dp).clip(RoundedCornerShape(12.dp)).background(GdPinkPale)
                        .border(1.5.dp, GdPinkL, RoundedCornerShape(12.dp))
                        .bouncyClickable(0.95f) { pickImage.launch("image/*") }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) { Text("📷 选择图片", color = GdPink, fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold) }

                // The preview appears only while a Uri is held. Tapping the thumbnail sets it back
                // to null, which removes the preview. Only one Uri is kept, so picking again
                // replaces it.
                selectedUri?.let { uri ->
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Box(
                            Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF3EFF6))
                                .bouncyClickable(0.9f) { selectedUri = null }
                        ) { AsyncImage(uri, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    }
                }
                Spacer(Modifier.height(14.dp))

                // 留言
                Text("💬 毕业寄语（150 字以内）", color = GdInk2, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
                // Any edit that would exceed 150 characters is rejected whole rather than
                // truncated. For example, pasting 20 characters into 140 leaves the text
                // unchanged.
                BasicTextField(
                    value = message,
                    onValueChange = { if (it.length <= 150) message = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 120.dp)
                        .clip(RoundedCornerShape(13.dp)).background(Color.White)
                        .border(1.dp, GdLine, RoundedCornerShape(13.dp)).padding(12.dp),
                    textStyle = TextStyle(color = GdInk, fontSize = 13.sp, lineHeight = 21.sp),
                    cursorBrush = SolidColor(GdPink),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth()) {
                            // The hint shows only while the message is empty and sits under the
                            // real field. inner() must still be called, or the editable text is
                            // never drawn.
                            if (message.isEmpty()) Text("写下对同学、校园或未来的祝福...", color = GdMuted, fontSize = 13.sp)
                            inner()
                        }
                    }
                )
                Spacer(Modifier.height(5.dp))
                // Uses the same length count as the 150 cap, so 42 typed characters shows as
                // 42/150.
                Text("${message.length}/150", color = GdMuted, fontSize = 10.5.sp, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth())

                // The publish button below passes the state holders, not their current values, so
                // submitClicked sees the selection as it stands at tap time. The label reads as in
                // progress while the submitting flag is true.
                Spacer(Modifier.height(12.dp))

                // 发布按钮
                Box(
                    Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(15.dp))
                        .background(Brush.linearGradient(listOf(GdPinkL, GdPink)))
                        .bouncyClickable(0.97f) { handleUploadClick(ctx, scope, submittingState, uriState, messageState, onSubmit) },
                    contentAlignment = Alignment.Center
                ) { Text(if (isSubmitting) "发布中…" else "✨ 发布", fontSize = 13.5.sp, color = Color.White, fontWeight = FontWeight.ExtraBold) }
            }
    }
}

/*
 * Checks that a photo is picked and a message is written, toasting the first gap, then uploads the
 * photo with the message in a coroutine while the uploading flag blocks repeat clicks; on success
 * the callback runs.
 */
// Click handler of the upload sheet: needs a picked photo and a non-blank message,
// and ignores clicks while an upload is already running.
private fun handleUploadClick(
    context: android.content.Context,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadUri: MutableState<Uri?>,
    uploadText: MutableState<String>,
    onDone: () -> Unit,
) {
    // A tap during a running upload returns here and does nothing.
    if (uploading.value) return
    val uri = uploadUri.value
    if (uri == null) {
        Toast.makeText(context, "先选一张照片", Toast.LENGTH_SHORT).show()
        return
    }
    if (uploadText.value.isBlank()) {
        Toast.makeText(context, "写一句毕业寄语吧", Toast.LENGTH_SHORT).show()
        return
    }
    // Set before launching, so taps arriving before the coroutine starts are already rejected.
    uploading.value = true

    scope.launch {
        try {
            val file = copyUriToCache(context, uri, "grad_${System.currentTimeMillis()}.jpg")
            val json = JSONObject(if (file == null) """{"success":false,"message":"图片读取失败"}""" else uploadGraduation(uploadText.value.trim(), file, context))
            Toast.makeText(context, json.optString("message", "上传完成"), Toast.LENGTH_SHORT).show()
            if (json.optBoolean("success")) onDone()
        } finally {
            // Cleared in finally, so later clicks still work even if the callback throws.
            uploading.value = false
        }
    }
}
