/*
 * Post card of the 魔法少女小圆 (Madoka) all-posts list: author and time, an elite mark, title, two
 * lines of text, the first image, and a row of like, comment, favourite and share. It holds no
 * state; every tap goes to the caller.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun MadokaPostCard(post: FeedPost, onClick: () -> Unit, onLike: () -> Unit, onFavorite: () -> Unit, onShare: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White)
            .bouncyClickable(0.98f, onClick).padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SmartAvatar(post.avatar?.ifEmpty { "🌙" } ?: "🌙", Modifier.size(28.dp).clip(RoundedCornerShape(14.dp)), fontSize = 13)
            Text(post.author, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
            if (post.isElite) Text(" 精华", color = pink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(post.time, color = muted, fontSize = 11.sp)
        }
        if (post.title.isNotEmpty()) Text(post.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 8.dp))
        Text(post.content, color = ink2, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        post.image?.let {
            AsyncImage(it, null, Modifier.padding(top = 8.dp).fillMaxWidth().height(150.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
        }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.bouncyClickable(onClick = onLike), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, "点赞",
                    tint = if (post.isLiked) pink else muted, modifier = Modifier.size(16.dp))
                Text(" ${post.likes}", color = muted, fontSize = 12.sp)
            }
            Text("💬 ${post.comments}", color = muted, fontSize = 12.sp)
            Text(if (post.isFavorited) "★ 已藏" else "☆ 收藏", color = muted, fontSize = 12.sp, modifier = Modifier.bouncyClickable(onClick = onFavorite))
            Text("分享", color = muted, fontSize = 12.sp, modifier = Modifier.bouncyClickable(onClick = onShare))
        }
    }
}
