/*
 * One post of the home feed: author, topic, title, a few lines of content, and the like and
 * comment counts. Tapping the card runs onClick; tapping the heart runs onLike.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws only from post and holds no state of its own. The heart and counts change only when the
 * caller passes an updated post.
 */
@Composable
fun FeedPostCard(post: FeedPost, onClick: () -> Unit, onLike: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 6.dp).clip(RoundedCornerShape(20.dp))
            .background(Color.White).bouncyClickable(0.98f, onClick).padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no avatar, SmartAvatar is given the first character of author. Example: "星之梦"
            // gives "星".
            SmartAvatar(post.avatar ?: post.author.take(1), Modifier.size(32.dp).clip(CircleShape), fontSize = 14)
            Spacer(Modifier.width(8.dp))
            // weight(1f) takes the free width, pushing the topic tag to the right edge.
            Column(Modifier.weight(1f)) {
                Text(post.author, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(post.time, color = muted, fontSize = 10.sp)
            }
            // A post with a null topic shows no tag.
            post.topic?.let { Text("#$it", color = violet, fontSize = 11.sp) }
        }
        Spacer(Modifier.height(10.dp))
        Text(post.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The content is cut to three lines with an ellipsis; the title above is cut to one.
        Text(post.content, color = ink2, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        Row {
            // Example: a liked post with 12 likes shows "❤️ 12" in pink, an unliked one "🤍 12" in
            // muted color. Only this text runs onLike.
            Text(
                (if (post.isLiked) "❤️ " else "🤍 ") + post.likes, color = if (post.isLiked) pink else muted, fontSize = 12.sp,
                modifier = Modifier.bouncyClickable(onClick = onLike)
            )
            Spacer(Modifier.width(18.dp))
            // The comment count is display only and has no tap handler.
            Text("💬 ${post.comments}", color = muted, fontSize = 12.sp)
        }
    }
}
