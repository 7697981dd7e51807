/*
 * One book of the daily recommendations: its cover (image, or emoji on its gradient) with the
 * rating, then title and author. Tapping it runs onClick.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The fixed 104 dp width keeps cards even in a row. The click sits on the whole column, so the
 * cover, title and author all open the book.
 */
@Composable
fun DailyRecommendCard(book: RecommendBook, onClick: () -> Unit) {
    Column(Modifier.width(104.dp).bouncyClickable(onClick = onClick)) {
        // The gradient is drawn as the box background, so it stays behind the emoji. A loaded
        // cover image fills the box with Crop and hides it.
        Box(
            Modifier.size(104.dp, 140.dp).clip(RoundedCornerShape(14.dp)).background(parseBrushFromHex(book.coverGradient)),
            contentAlignment = Alignment.Center
        ) {
            // isNullOrBlank treats a null, empty or whitespace-only path as no cover, so a path of
            // "  " falls back to coverEmoji.
            if (!book.coverPath.isNullOrBlank()) {
                AsyncImage(model = book.coverPath, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(book.coverEmoji, fontSize = 34.sp)
            }
            // The rating comes after the cover in the Box, so it is drawn on top. align(TopEnd)
            // pins it to the corner although the content is centred, and the rating is printed as
            // it is.
            Text("⭐ ${book.rating}", color = Color.White, fontSize = 10.sp, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
        Spacer(Modifier.height(6.dp))
        // One line with an ellipsis for the title and the author keeps every card the same height,
        // however long the text is.
        Text(book.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(book.author, color = muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
