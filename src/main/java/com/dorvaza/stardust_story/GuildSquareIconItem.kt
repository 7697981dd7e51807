/*
 * Renders one icon tile per lazy-list index, with every tile sharing one MutableState, so tapping
 * a tile selects it and recomposes the others.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the icon strings and the shared selection; Content must be called with an index in 0 until
 * icons.size.
 */
class GuildSquareIconItem(
    private val icons: List<String>,
    private val selectedIcon: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
            val icon = icons[index]
            // Selection compares by string value, so duplicate icons in the list are highlighted
            // together.
            val isSelected = selectedIcon.value == icon
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) Color(0xFFF2EFFC) else Color(0xFFF9F7FE))
                    .border(
                        if (isSelected) 2.dp else 0.dp,
                        if (isSelected) purple else Color.Transparent,
                        RoundedCornerShape(12.dp),
                    )
                    .clickable {
                        // Writing the shared state recomposes every tile that reads it, which
                        // moves the highlight; tapping the already selected tile leaves it
                        // selected.
                        selectedIcon.value = icon
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = icon, fontSize = 20.sp)
            }
        }
}
