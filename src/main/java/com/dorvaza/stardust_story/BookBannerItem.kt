/*
 * One banner of the novel library's banner row: the cover (image, or emoji on the book's gradient),
 * tag, title, description and score. Tapping it opens the book through BookBannerClick.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
fun BookBannerItem(banner: BookBanner, onBookClick: (Int) -> Unit) {
    val onClick = remember(banner) { BookBannerClick(onBookClick, banner) }
    Row(
        modifier = Modifier
            .width(300.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(banner.bg)
            .bouncyClickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(72.dp, 96.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
            if (banner.coverPath != null) {
                AsyncImage(model = banner.coverPath, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(banner.emoji, fontSize = 36.sp)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(banner.tag, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.25f)).padding(horizontal = 8.dp, vertical = 2.dp))
            Spacer(Modifier.size(6.dp))
            Text(banner.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(banner.desc, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.size(6.dp))
            Text("★ " + banner.score, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
