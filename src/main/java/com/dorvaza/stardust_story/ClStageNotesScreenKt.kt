/*
 * Shows one note's detail page with a paged comment list and a comment box pinned to the bottom,
 * plus the row used for each comment. SnDetailPage keeps the like state, the loaded comments, the
 * paging cursors and which overlay is open, all as remembered Compose state. loadComments fetches
 * a page through Api, then either replaces or extends msgs and recounts replies per parent; the
 * comment box and the reply sheet both reload page 1 after a change. SnCommentItem draws one
 * comment and sends user, reply and sub-thread taps back to the page through callbacks, while
 * handling its own like toggle, copy and report.
 */
package com.dorvaza.stardust_story

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

// ── 配色 ──
val SnPink = Color(0xFF_D8737A)
private val SnPinkL = Color(0xFF_F5B7B1)
private val SnPinkSoft = Color(0xFF_FADBD8)
/**
 * SnInk, SnInk2, SnMuted and SnLine are public, so other files in the package can use them; the
 * private tones are visible only inside this file.
 */
val SnInk = Color(0xFF_4A3D3A)
val SnInk2 = Color(0xFF_8A7A72)
val SnMuted = Color(0xFF_B8A8A0)
val SnLine = Color(0xFF_F0E8E2)
private val SnPaper = Color(0xFF_FDFBF7)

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
                Text(c.text, color = SnInk, fontSize = 12.sp, lineHeight = 19.sp)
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
                        cb?.setPrimaryClip(android.content.ClipData.newPlainText("评论", c.text))
                    } })
                    // Hands this comment to the page, which shows the reply chip and sets the
                    // parentId for the next send.
                    DropdownMenuItem({ Text("回复") }, { menu = false; onReply(c) })
                    // The report targets the comment's author by userId and includes the comment
                    // text in the reason.
                    DropdownMenuItem({ Text("举报", color = Color(0xFF_E85A6E)) },
                        { menu = false; scope.launch { Api.reportUserReason(ctx, c.userId, "🚨 评论：${c.text}") } }
                    )
                }
            }
        }
    }
}
