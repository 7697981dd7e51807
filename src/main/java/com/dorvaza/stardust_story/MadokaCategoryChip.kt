/*
 * Builds the item lambda for a lazy row of category chips. Each index picks a label and compares
 * it with the shared selected category. A selected chip is drawn as a pink-to-purple gradient pill
 * with white text, and the others get a flat pale fill. Clicking writes the label into the shared
 * state, which recomposes every chip so only the matching one appears selected.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 分类筛选 Chip
 */
private fun madokaCategoryChip(
    items: List<String>,
    selectedCategory: MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val chipItem: String = items[index]
    val isSel = selectedCategory.value == chipItem
    Box(modifier = Modifier
        .clip(RoundedCornerShape(10.dp))
        .background(brush = Brush.linearGradient(if (isSel) listOf(pinkLight, purple) else listOf(Color(0xFFF5F2FB), Color(0xFFF5F2FB))))
        .bouncyClickable() {
            // Selection compares plain strings, so duplicate labels in items would both highlight.
            selectedCategory.value = chipItem
        }
        .padding(horizontal = 14.dp, vertical = 6.dp)) {
        Text(
            text = chipItem, color = if (isSel) Color.White else ink2,
            fontWeight = FontWeight.Bold, fontSize = 12.sp
        )
    }
}
