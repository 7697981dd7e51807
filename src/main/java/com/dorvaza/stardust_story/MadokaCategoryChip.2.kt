/*
 * Draws one category chip for a lazy row, using the label at the given index of CATEGORIES, and
 * selects that category when tapped. Selection is shared through selectedCategory: each chip
 * compares its own label to the state's value, so one write recomposes all chips, and the chip
 * whose label matches gets the gradient, stronger shadow and white text.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.MadokaCategoryChip(index: Int, selectedCategory: MutableState<String>) {
    // The index must be within CATEGORIES' bounds, or this lookup throws.
    val cat = CATEGORIES[index]
    // Selection is by string equality, so duplicate labels in CATEGORIES would be highlighted
    // together.
    val selected = selectedCategory.value == cat
    Box(
        modifier = Modifier
            .shadow(
                elevation = if (selected) 4.dp else 2.dp,
                shape = RoundedCornerShape(12.dp),
                spotColor = Purple.copy(alpha = 0.15f)
            )
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.linearGradient(
                    colors = if (selected) listOf(PinkLight, Purple)
                    else listOf(Color.White, Color.White)
                )
            )
            .bouncyClickable(pressScale = 0.92f) { selectedCategory.value = cat }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            cat,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = if (selected) Color.White else Ink2
        )
    }
}
