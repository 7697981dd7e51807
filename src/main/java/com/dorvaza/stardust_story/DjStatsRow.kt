/*
 * Renders one rounded, gradient-filled bar of four counters, each read from its own caller-held
 * MutableState inside a lazy grid item, so a change to any counter recomposes the bar.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DjStatsRow(
    private val djStories: MutableState<Int>,
    private val djArts: MutableState<Int>,
    private val djAuthors: MutableState<Int>,
    private val djToday: MutableState<Int>,
) {
    @Suppress("unused")
    @Composable
    operator fun LazyGridItemScope.invoke() {
        // Clipping before the background keeps the gradient inside the 18 dp corners, and padding
        // last lets the gradient fill the 14 dp bands above and below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(Color(0xFFF3EEFF), Color(0xFFFFEAF4))))
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each count shows as plain decimal text, with a divider between each pair of the four
            // stats.
            DjStat(djStories.value.toString(), "\u7bc7\u5c0f\u8bf4")
            DjDivider()
            DjStat(djArts.value.toString(), "\u5e45\u753b\u4f5c")
            DjDivider()
            DjStat(djAuthors.value.toString(), "\u4f4d\u4f5c\u8005")
            DjDivider()
            DjStat(djToday.value.toString(), "\u4eca\u65e5\u66f4\u65b0")
        }
    }
}
