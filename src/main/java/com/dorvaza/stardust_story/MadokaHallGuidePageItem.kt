/*
 * Renders a centered pager bar as a lazy list item, with a previous button, a "current / total"
 * counter and a next button. All three read guideCurrentPage and guideTotalPages from the shared
 * MadokaHallState. The buttons step guideCurrentPage in place by one. Pages count from 1, and each
 * button turns grey and ignores clicks at its bound.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own; every read and write goes through the supplied state.
 */
internal class MadokaHallGuidePageItem(
    private val state: MadokaHallState,
) {
    /**
     * Because the receiver is LazyItemScope, this can only be invoked from within a lazy list item
     * block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Enabled only when page > 1, so on page 1 the gradient becomes flat grey, the text
            // turns grey and a click leaves the page at 1.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(12.dp))
                    .background(if (state.guideCurrentPage > 1) Brush.linearGradient(listOf(Color(0xFFFF8FB8), purple)) else SolidColor(
                        Color(0xFFE4E0EE)
                    ))
                    .bouncyClickable { if (state.guideCurrentPage > 1) state.guideCurrentPage-- }
                    .padding(horizontal = 14.dp, vertical = 7.dp)
            ) { Text("‹ 上一页", color = if (state.guideCurrentPage > 1) MadokaHallWhite else Color(0xFFB4AEC6), fontSize = 11.5.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(10.dp))
            Text("${state.guideCurrentPage} / ${state.guideTotalPages}", color = MadokaHallRedDark, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            // Mirrors the previous button: on page 4 of 4 it is grey and a click does nothing,
            // while on page 3 of 4 a click moves to 4.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(12.dp))
                    .background(if (state.guideCurrentPage < state.guideTotalPages) Brush.linearGradient(listOf(Color(0xFFFF8FB8), purple)) else SolidColor(
                        Color(0xFFE4E0EE)
                    ))
                    .bouncyClickable { if (state.guideCurrentPage < state.guideTotalPages) state.guideCurrentPage++ }
                    .padding(horizontal = 14.dp, vertical = 7.dp)
            ) { Text("下一页 ›", color = if (state.guideCurrentPage < state.guideTotalPages) MadokaHallWhite else Color(0xFFB4AEC6), fontSize = 11.5.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
