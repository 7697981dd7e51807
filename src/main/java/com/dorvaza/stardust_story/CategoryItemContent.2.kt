/*
 * Draws one emoji category tab in a lazy row, highlighting it when its index equals the shared
 * selected index. Tapping runs a SelectCategoryAction tied to this index and the shared state, so
 * one MutableState drives both the highlight and the selection.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CategoryItemContent(
    private val categories: List<EmojiCategory>,
    private val selectedCategoryIndex: MutableState<Int>,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.Content(index: Int) {
        val cat = categories[index]
        // Reading the state value here makes this item recompose when the selection changes, so
        // the highlight follows taps on other tabs.
        val selectedIdx = selectedCategoryIndex.value
        val isSelected = index == selectedIdx
        // Keyed on index so a reused slot showing a different category gets an action for its own
        // index.
        val selectAction = remember(index) { SelectCategoryAction(index, selectedCategoryIndex) }
        // Clip comes before background so the highlight gets rounded corners; padding comes after
        // the clickable, so the padded area also responds to taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) Color(0xFFF2EFFC) else Color.Transparent)
                .bouncyClickable(onClick = selectAction)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                cat.name,
                color = if (isSelected) violet else muted,
                fontSize = 13.sp,
            )
        }
    }
}
