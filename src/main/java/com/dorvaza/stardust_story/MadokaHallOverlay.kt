/*
 * The hall's overlay for state.activeOverlay, drawn full-screen: a guide's detail with its paged
 * comments (comment, or reply to a comment), the world chat over the game WebSocket, and the
 * records (achievement wall and timeline, filtered by the category chips).
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Returns at once when state.activeOverlay is null.
 */
@Composable
internal fun MadokaHallOverlay(state: MadokaHallState) {
    val overlay = state.activeOverlay ?: return
    val scope = rememberCoroutineScope()
    // Both remembers are keyed on overlay, so moving to another overlay value starts with empty
    // input and no reply target.
    val input = remember(overlay) { mutableStateOf("") }
    val replyTarget = remember(overlay) { mutableStateOf<MadokaHallGuideComment?>(null) }
    val close = { state.activeOverlay = null }
    when (overlay) {
        is MadokaHallOverlayKind.GuideDetail -> {
            // Reloads whenever the overlay value changes. The call passes no page number, while
            // the pager below passes one.
            LaunchedEffect(overlay) { state.loadGuideDetail(overlay.guideId) }
            // takeIf drops a detail still held for another guide, so the header stays hidden until
            // this guide's detail arrives instead of showing the previous one.
            val guide = state.currentGuideDetail.value?.takeIf { it.id == overlay.guideId }
            HallPage("📖 攻略详情", close) {
                if (guide != null) item {
                    Column(Modifier.padding(16.dp, 4.dp)) {
                        Text(guide.title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                        Text("${guide.author} · ${guide.time} · ❤️ ${guide.likes}", color = muted, fontSize = 12.sp)
                        Text(guide.content, color = ink, fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
                    }
                }
                item { HallSection("💬 评论") }
                items(state.guideComments) { c ->
                    Column {
                        // Tapping a top-level comment or any of its sub-comments makes it the
                        // reply target, which also changes the hint in the input below.
                        Box(Modifier.bouncyClickable { replyTarget.value = c }) { HallCard("🌸", c.name, c.content, "${c.time} · 回复") }
                        c.subComments.forEach { r ->
                            Box(Modifier.padding(start = 28.dp).bouncyClickable { replyTarget.value = r }) {
                                HallCard("↳", r.name + (r.replyToName?.let { " 回复 $it" } ?: ""), r.content, r.time)
                            }
                        }
                    }
                }
                // The empty hint waits until loading has finished, so it doesn't show while
                // comments are still on their way.
                if (state.guideComments.isEmpty() && !state.isCommentsLoading) item { HallEmpty("还没有评论，来抢沙发吧") }
                // The pager only appears with two or more pages; the bounds checks make ‹ on page
                // 1 and › on the last page do nothing.
                if (state.commentTotalPages > 1) item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        HallChip("‹", false) { if (state.currentCommentPage > 1) state.loadGuideDetail(overlay.guideId, state.currentCommentPage - 1) }
                        Text("${state.currentCommentPage} / ${state.commentTotalPages}", color = MadokaHallRedDark, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp))
                        HallChip("›", false) { if (state.currentCommentPage < state.commentTotalPages) state.loadGuideDetail(overlay.guideId, state.currentCommentPage + 1) }
                    }
                }
                item {
                    HallInput(replyTarget.value?.let { "回复 ${it.name}" } ?: "写下你的评论…", input.value, { input.value = it }) {
                        // The parent id is the target's own id when it is top level (parentId 0)
                        // and its parentId otherwise: replying to comment 7 gives 7, replying to
                        // its sub-comment 42 (parentId 7) also gives 7, and no target gives 0 with
                        // an empty name and target id 0.
                        val target = replyTarget.value
                        // 回复挂在顶层评论下
                        val parentId = target?.let { if (it.parentId == 0) it.id else it.parentId } ?: 0
                        scope.launch {
                            MadokaHallGuideCommentSubmit(overlay.guideId, input.value, parentId, target?.name ?: "", target?.id ?: 0, state) { ok, message ->
                                state.toast(message)
                                // Text and reply target are cleared only on success, so a failed
                                // post keeps the text for another try.
                                if (ok) { input.value = ""; replyTarget.value = null }
                            }.submit()
                        }
                    }
                }
            }
        }
        MadokaHallOverlayKind.Chat -> {
            // initChat gets the effect's own coroutine scope, which is cancelled when the chat
            // overlay leaves the composition.
            LaunchedEffect(Unit) { state.initChat(this) }
            HallPage("💬 世界频道", close) {
                items(state.chatMessages) { m ->
                    Column(Modifier.fillMaxWidth().padding(16.dp, 4.dp), horizontalAlignment = if (m.me) Alignment.End else Alignment.Start) {
                        Text("${m.icon} ${m.name}  ${m.time}", color = muted, fontSize = 11.sp)
                        Text(m.text, color = ink, fontSize = 14.sp, textAlign = if (m.me) TextAlign.End else TextAlign.Start)
                    }
                }
                if (state.chatMessages.isEmpty()) item { HallEmpty("世界频道还很安静") }
                item {
                    HallInput("说点什么…", input.value, { input.value = it }) {
                        // Blank input sends nothing; the field is cleared right after the call,
                        // without waiting for any result.
                        if (input.value.isNotBlank()) { state.sendChatMessage(input.value); input.value = "" }
                    }
                }
            }
        }
        MadokaHallOverlayKind.Record -> HallPage("📜 记录", close) {
            item { Box(Modifier.padding(horizontal = 16.dp)) { MadokaHallRecordItem(state) } }
            item { Box(Modifier.padding(horizontal = 16.dp)) { MadokaHallRecordOverlayItemContent(state)(this@item) } }
            // recordTab "ach" shows the achievement wall and any other value shows the timeline;
            // recordCat "all" keeps every entry, otherwise only entries whose category
            // (achievements) or type (timeline) equals it.
            if (state.recordTab == "ach") {
                items(state.achievements.filter { state.recordCat == "all" || it.category == state.recordCat }) { a ->
                    HallCard(if (a.locked) "🔒" else a.icon, a.name + (if (a.tier > 1) " ${"★".repeat(a.tier)}" else "") + (if (a.exclusive) " · 限定" else ""),
                        if (a.locked) "进度 ${a.progress}%" else "已达成", a.date)
                }
            } else {
                items(state.timeline.filter { state.recordCat == "all" || it.type == state.recordCat }) { e -> HallCard(e.icon, e.content, e.tag, e.time) }
            }
        }
    }
}

// 输入框加发送按钮
@Composable
private fun HallInput(hint: String, value: String, onValueChange: (String) -> Unit, onSend: () -> Unit) {
    // The field takes the row's leftover width; the button only calls onSend, leaving blank checks
    // and clearing to the caller.
    Row(Modifier.fillMaxWidth().padding(16.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { CustomInputField(hint, value, onValueChange) }
        BouncyGradientButton("发送", onClick = onSend, modifier = Modifier.padding(start = 8.dp), textSize = 12.sp)
    }
}
