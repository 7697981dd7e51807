/*
 * Draws a row of rounded category chips inside a lazy list item. Each chip compares its key with
 * state.recordCat to choose its fill, border and text colours. Tapping a chip stores its key back
 * into that same field, so the shared state object is the only link between selection and display.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
 * A lazy-list item block invokes the instance with its LazyItemScope.
 */
internal class MadokaHallRecordOverlayItemContent(private val state: MadokaHallState) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // Pairs of key and label in display order; the key is what gets compared with and written
        // to recordCat.
        val RECORD_CATS = listOf(
            "all"    to "全部",
            "daily"  to "🌙 日常",
            "battle" to "⚔️ 战斗",
            "quest"  to "📜 任务"
        )
        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            RECORD_CATS.forEach { (cat, label) ->
                val sel = state.recordCat == cat
                // The selected chip gets a gradient fill and a MadokaHallRedDark border, and the
                // rest get a flat MadokaHallWhite fill with a pinkLight border.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (sel) Brush.linearGradient(listOf(Color(0xFFFF8FAB), MadokaHallRedDark)) else SolidColor(
                            MadokaHallWhite
                        ))
                        .border(1.5.dp, if (sel) MadokaHallRedDark else pinkLight, RoundedCornerShape(20.dp))
                        .bouncyClickable { state.recordCat = cat }
                        .padding(horizontal = 12.dp, vertical = 5.dp)
                ) {
                    Text(label, color = if (sel) MadokaHallWhite else MadokaHallRedDark, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
