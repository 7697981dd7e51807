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

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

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
                onClose  = { upload = false },
                onDone   = {
                    upload = false
                    coroutineScope.launch {
                        loadPhotos(context, loading, hasMore, photos, page, 1, true)
                    }
                },
            )
        }
    }
}
