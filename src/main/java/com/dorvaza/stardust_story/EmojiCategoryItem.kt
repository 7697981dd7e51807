/*
 * Draws one emoji category tab in a lazy list. Tapping a tab records its index as the selected
 * one. The tab whose index matches the shared selected index gets a tinted background and violet
 * text.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class EmojiCategoryItem(
    private val emojiCategories: MutableState<List<EmojiCategory>>,
    private val selectedCategoryIndex: MutableIntState
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The category list is read again on each recomposition, and the index must lie within it.
        val category = emojiCategories.value[index]
        // Selection is stored by position, so if the categories are reordered, the highlight moves
        // to whichever tab now holds that index.
        val isSelected = index == selectedCategoryIndex.intValue
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) Color(0xFFF2EFFC) else Color.Transparent)
                .clickable { selectedCategoryIndex.intValue = index }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                category.name,
                color = if (isSelected) violet else muted,
                fontSize = 13.sp
            )
        }
    }
}
