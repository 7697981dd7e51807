/*
 * Renders a modal detail sheet for one graduation photo: a tilted photo card, an author line, like
 * and comment counters, a paged list of wishes and a pinned input for sending a new wish. Comments
 * come from gdRepo on the IO dispatcher. The first page loads when the photo id is set, and later
 * pages load as the list is scrolled near its end. All loads go through one local loader that owns
 * the loading flag, the page counter and the has-more flag. Comment likes are applied at once and
 * rolled back if the request fails, while photo likes and sent wishes are reported to the caller
 * through onLike and onSubmitComment. A full-screen viewer is layered on top whenever imageUrl
 * holds a value.
 */
package com.dorvaza.stardust_story

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Private palette for this sheet. GdInk and GdInk2 are used for main and body text, GdMuted for
 * secondary text and inactive icons, and GdLine for dividers and borders. The pink shades are used
 * for avatar backgrounds, the cursor and the send button.
 */
private val GdPink = Color(0xFFD8737A)
private val GdPinkL = Color(0xFFF5B7B1)
private val GdPinkSoft = Color(0xFFFADBD8)
private val GdInk = Color(0xFF4A3D3A)
private val GdInk2 = Color(0xFF8A7A72)
private val GdMuted = Color(0xFFB8A8A0)
private val GdLine = Color(0xFFF0E8E2)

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
    var liked by remember { mutableStateOf(photo.liked) }
    var likes by remember { mutableIntStateOf(photo.likes) }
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
                            // liked flips locally at once. onLike receives the photo id, the new
                            // liked value and the count as currently shown; likes itself is not
                            // changed in this composable.
                            val nextLiked = !liked
                            liked = nextLiked
                            onLike(photo.id, nextLiked, likes)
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
