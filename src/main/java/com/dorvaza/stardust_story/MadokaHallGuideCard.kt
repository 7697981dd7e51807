/*
 * A guide card: title, author and date, the start of the content, and the like and comment counts;
 * the card opens the guide, the heart toggles the like.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MadokaHallGuideCard(guide: MadokaHallGuide, onOpen: () -> Unit, onLike: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp, 4.dp).clip(RoundedCornerShape(14.dp)).background(MadokaHallWhite).bouncyClickable(onClick = onOpen).padding(12.dp)) {
        Text(guide.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("${guide.author} · ${guide.time}", color = muted, fontSize = 11.sp)
        Text(guide.content, color = ink, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(vertical = 4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("${if (guide.liked) "💖" else "🤍"} ${guide.likes}", color = MadokaHallRedDark, fontSize = 12.sp, modifier = Modifier.bouncyClickable(onClick = onLike))
            Text("💬 ${guide.comments}", color = muted, fontSize = 12.sp)
        }
    }
}
