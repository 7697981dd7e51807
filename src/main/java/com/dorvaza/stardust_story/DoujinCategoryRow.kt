/*
 * Draws a row of three category chips from a shared string state. Each chip compares its key with
 * that state to choose its colours, and tapping a chip writes its key back. The row then
 * recomposes, so at most one chip looks active, and none does if the state holds another value.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DoujinCategoryRow(
    private val currentCat: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Each pair maps the stored key to its chip label, and only the key is compared and
            // stored.
            listOf(
                "all" to "全部",
                "novel" to "小说",
                "comic" to "画作"
            ).forEach { (key, label) ->
                val isActive = currentCat.value == key
                // The shadow comes before the clip so it falls outside the rounded shape, and the
                // padding comes after the click modifier so the whole padded chip responds to
                // taps. Inactive chips get a transparent shadow spot colour and a white-to-white
                // gradient, which is a flat white fill.
                Box(
                    modifier = Modifier
                        .shadow(
                            4.dp, RoundedCornerShape(13.dp),
                            spotColor = if (isActive) purple
                                .copy(alpha = 0.5f) else Color.Transparent
                        )
                        .clip(RoundedCornerShape(13.dp))
                        .background(
                            if (isActive)
                                Brush.linearGradient(listOf(Color(0xFFFF8FB8), Color(0xFFA78BFA)))
                            else Brush.linearGradient(listOf(Color.White, Color.White)
                            )
                        )
                        .bouncyClickable(0.95f) {
                            // Writing the key here makes this chip the active one once the row
                            // recomposes.
                            currentCat.value = key
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text(
                        label,
                        color = if (isActive) Color.White else ink2,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
