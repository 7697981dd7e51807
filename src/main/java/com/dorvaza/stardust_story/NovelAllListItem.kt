/*
 * Draws one category chip inside a lazy list row. Tapping it writes its label into the shared
 * category state. Every chip reads that state, so each one recomposes, and chips whose label
 * equals it take the selected style.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.NovelAllListItem(items: List<String>, index: Int, category: MutableState<String>) {
    // The index must be within items, or this throws IndexOutOfBoundsException.
    val item = items[index]
    // Selection is plain string equality, so duplicate labels would all appear selected together.
    val selected = category.value == item
    // Clipping comes before the background, so the fill follows the rounded corners. Padding comes
    // after the click modifier, so the padded area is tappable too.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(13.dp))
            .background(
                if (selected) Brush.linearGradient(listOf(Color(0xFFFF8FB8), Color(0xFFA78BFA)))
                else SolidColor(Color.White),
            )
            .bouncyClickable { category.value = item }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(item, color = if (selected) Color.White else Ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
