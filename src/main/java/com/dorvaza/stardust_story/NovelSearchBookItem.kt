/*
 * Renders one search result in a lazy list as a tappable row with a cover thumbnail, a title, a
 * meta line and an optional description, followed by a divider. The book is picked from items by
 * index, and the whole book is handed back to onBookClick when the row is tapped.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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
fun LazyItemScope.NovelSearchBookItem(
    items: List<SearchBook>,
    onBookClick: (SearchBook) -> Unit,
    index: Int
) {
    // The caller must pass an index inside items, or this lookup throws.
    val it = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .bouncyClickable(onClick = { onBookClick(it) }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 封面缩略图或占位符
        Box(
            modifier = Modifier
                .size(48.dp, 64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(parseBrushFromHex(it.coverGradient)),
            contentAlignment = Alignment.Center
        ) {
            // A null, empty or whitespace-only coverPath falls back to the emoji. Either way, the
            // gradient background is drawn beneath the content.
            if (!it.coverPath.isNullOrBlank()) {
                AsyncImage(
                    model = it.coverPath,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(it.coverEmoji, fontSize = 22.sp)
            }
        }

        Spacer(Modifier.width(14.dp))

        // weight(1f) gives the text column whatever width is left after the 48dp cover and the
        // 14dp spacer. That bounded width is what lets the single-line texts ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                it.title,
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // Empty parts are skipped so no stray separators appear. For example, author "A",
            // category "Fantasy" and rating 4.26 give "A · Fantasy · ★ 4.3", while a blank
            // category and a rating of 0 give just "A".
            Text(
                buildString {
                    append(it.authorName)
                    if (it.category.isNotBlank()) {
                        append(" · ")
                        append(it.category)
                    }
                    if (it.avgRating > 0f) {
                        append(" · ★ ")
                        // The rating is rounded to one decimal using the device's default locale.
                        append(String.format("%.1f", it.avgRating))
                    }
                },
                color = muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The description and its spacer are only added when there is text, so rows without a
            // description are shorter.
            if (it.description.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    it.description,
                    color = muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // The divider sits outside the Row, so it is not part of the click target. It is drawn after
    // every item, including the last one.
    HorizontalDivider(color = Color(0xFFF0EDF5), thickness = 1.dp)
}
