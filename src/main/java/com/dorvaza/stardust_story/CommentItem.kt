/*
 * One main comment of the post detail: avatar, name, emoji-aware content, time and a reply action,
 * and the number of replies when there are any. A tap on the row opens the sub-thread, a tap on
 * the avatar asks for the author's card.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Display only: each action hands the whole Comment back to the caller, which decides what
 * replying, opening the thread or showing the author card does.
 */
@Composable
fun CommentItem(
    comment: Comment,
    allEmojiMap: Map<String, String>,
    onReplyClick: (Comment) -> Unit,
    onClick: (Comment) -> Unit,
    onAvatarClick: (Comment) -> Unit,
) {
    // The clickable covers the whole row, so taps on the name, the content and the reply-count
    // pill also go to onClick and open the sub-thread.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick(comment) }.padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The avatar has its own clickable, which takes the tap first, so a tap there runs only
        // onAvatarClick and not the row's onClick.
        SmartAvatar(comment.avatar, Modifier.size(36.dp).clip(CircleShape).clickable { onAvatarClick(comment) }, Brush.linearGradient(listOf(Color(0xFFD6C8FF), Color(0xFFA78BFA))), 14)
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text column all the width left after the 36 dp avatar and the 10 dp
        // gap, so long content wraps instead of running past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(comment.author, color = ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            EmojiText(comment.content, allEmojiMap, fontSize = 14.sp, color = ink, lineHeight = 20.sp)
            Spacer(modifier = Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(comment.time, color = muted, fontSize = 10.sp)
                // The reply label has its own click handler, so a tap on it runs onReplyClick in
                // place of the row's onClick.
                Text("回复", color = violet, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable { onReplyClick(comment) })
            }
            // The pill shows only when subCount is positive, so zero hides it; subCount 3 gives
            // "查看 3 条回复 >". The pill has no handler of its own, so a tap on it reaches the row's
            // onClick.
            if (comment.subCount > 0) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "查看 ${comment.subCount} 条回复 >",
                    color = violet,
                    fontSize = 12.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFF5F2FB)).padding(horizontal = 10.dp, vertical = 5.dp)
                )
            }
        }
    }
}
