/*
 * Renders one comment of a threaded message list as a rounded white card: a tappable avatar, the
 * author and time, the body, a reply label and a preview of its direct replies. Replies are found
 * by scanning the whole flat list for entries whose parentId equals this message's id, so the
 * caller passes every message rather than a tree. No tap is handled here. Each tap is passed up
 * through the avatar, reply or expand callback with the message it concerns.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Colours of the stage notes screen and the composable that draws one comment bubble
// with its avatar, author line, body text and the first replies.

// ─── 顶层可见性工具（私有） ──────────────────────────────────────────────
private val SnPink   = Color(0xFFD8737A)
private val SnInk    = Color(0xFF4A3D3A)
private val SnInk2   = Color(0xFF8A7A72)
private val SnMuted  = Color(0xFFB8A8A0)

/**
 * Takes the message plus the full list. The function reads depth only as the number it compares
 * against the reply count for the footer.
 */
@Composable
private fun SnCommentItem(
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
