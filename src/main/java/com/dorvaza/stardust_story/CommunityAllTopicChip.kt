/*
 * Draws the chip that clears the topic filter, styled as selected while no topic is chosen.
 * Tapping it writes back to the selectedTopic state held by the caller. Because the chip reads
 * that state, it recomposes whenever anything changes the selection.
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CommunityAllTopicChip(
    private val selectedTopic: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The "all" chip is selected when no topic filter is set.
        val selected = selectedTopic.value == ""
        val shape = RoundedCornerShape(13.dp)
        // When selected, the chip has a pink-to-purple gradient fill; otherwise it has a plain
        // white fill.
        val brush = if (selected) {
            Brush.linearGradient(listOf(pinkLight, purple))
        } else {
            SolidColor(Color.White)
        }
        // The shadow comes before clip, which would cut it away. clip comes before background, so
        // the fill takes the 13dp rounded shape. padding comes last, so it sits inside the fill and
        // the click area. The click lambda is remembered without keys, so one instance is kept
        // across recompositions.
        val modifier = Modifier
            .shadow(if (selected) 6.dp else 0.dp, shape, spotColor = purple.copy(alpha = 0.5f))
            .clip(shape)
            .background(brush)
            .bouncyClickable(onClick = remember { { selectedTopic.value = "" } })
            .padding(horizontal = 14.dp, vertical = 7.dp)
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // The label is white on the gradient and ink2 on white.
            Text(
                "全部",
                color = if (selected) Color.White else ink2,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
