/*
 * Draws one tappable category tab for an indexed lazy list of emoji categories, highlighting the
 * tab whose index equals the shared selected index. Tapping writes this tab's index into the
 * MutableIntState, and every tab that read it recomposes, so only the matching tab shows the
 * active background and text color.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class EmojiCategoryTabContent(
    private val items: List<EmojiCategory>,
    private val selectedCategoryIndex: androidx.compose.runtime.MutableIntState,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val category = items[index]
        // Reading intValue here ties this tab to selection changes; for example, with selection 2,
        // tab 2 is active while tabs 0, 1 and 3 are not.
        val isActive = index == selectedCategoryIndex.intValue
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (isActive) Color(0xFFF2EFFC) else Color.Transparent)
                .bouncyClickable { selectedCategoryIndex.intValue = index }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                category.name,
                color = if (isActive) violet else muted,
                fontSize = 13.sp,
            )
        }
    }
}
