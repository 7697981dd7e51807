/*
 * One author of the doujin authors row: the avatar on the author's gradient, the name and the rank;
 * a tap sets profileAuthor, which opens the author's page.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Builds the item content for an indexed lazy row instead of drawing directly. The returned lambda
 * takes a row index and reads authors[index], so the index must lie inside the list.
 */
internal fun DoujinAuthorContent(
    authors: List<DjAuthor>,
    profileAuthor: MutableState<DjAuthor?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val author = authors[index]
    val onClick: () -> Unit = remember(author) { ProfileAuthorClick(author, profileAuthor) }
    Column(Modifier.width(64.dp).bouncyClickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        // An empty avatarUrl falls back to the author's emoji; c1 and c2 are the two gradient
        // colors behind it.
        SmartAvatar(author.avatarUrl.ifEmpty { author.emoji }, Modifier.size(52.dp).clip(CircleShape), Brush.linearGradient(listOf(Color(author.c1), Color(author.c2))), 22)
        Text(author.name, color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Example: rank 3 shows "No.3".
        Text("No.${author.rank}", color = muted, fontSize = 10.sp)
    }
}
