/*
 * Post card of the 星之梦 (Yumemi) community feed: author and time, title, two lines of text and a row
 * of like, comment, favourite and share. It holds no state; every tap goes to the caller.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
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

@Composable
fun YumemiPostCard(post: YumemiPost, onClick: () -> Unit, onLike: () -> Unit, onFavorite: () -> Unit, onShare: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White)
            .bouncyClickable(0.98f, onClick).padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(post.user, color = YumemiInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(post.time, color = YumemiMuted, fontSize = 11.sp)
        }
        if (post.title.isNotEmpty()) Text(post.title, color = YumemiInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 6.dp))
        Text(post.text, color = YumemiMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.bouncyClickable(onClick = onLike), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, "点赞",
                    tint = if (post.isLiked) Color(0xFFFF6B9D) else YumemiMuted, modifier = Modifier.size(16.dp))
                Text(" ${post.likes}", color = YumemiMuted, fontSize = 12.sp)
            }
            Text("💬 ${post.comments}", color = YumemiMuted, fontSize = 12.sp)
            Text(if (post.isFavorited) "★ 已藏" else "☆ 收藏", color = YumemiMuted, fontSize = 12.sp, modifier = Modifier.bouncyClickable(onClick = onFavorite))
            Text("分享", color = YumemiMuted, fontSize = 12.sp, modifier = Modifier.bouncyClickable(onClick = onShare))
        }
    }
}
