/*
 * Renders one selectable category chip for a lazy list row. The row index picks an entry from
 * items, and a shared MutableIntState holds the selected index. Tapping a chip writes its index
 * into that state, so every chip reading it recomposes with the new highlight.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class CategoryItemContent(
    private val items: List<EmojiCategory>,
    private val selectedEmojiCat: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val cat = items[index]
        // Selection is by position: if selectedEmojiCat holds 2, only the chip at index 2 is
        // highlighted, so reordering items moves the highlight.
        val isSelected = index == selectedEmojiCat.intValue
        // The click handler is kept across recompositions for the same index
        val onSelect = remember(index) { { selectedEmojiCat.intValue = index } }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) Color(0xFFF2EFFC) else Color.Transparent)
                .bouncyClickable(onClick = onSelect)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = cat.name,
                color = if (isSelected) violet else muted,
                fontSize = 13.sp,
            )
        }
    }
}
