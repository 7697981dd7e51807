/*
 * Draws a horizontally scrolling row of category chips bound to one shared MutableState. Tapping a
 * chip writes its name into that state. Each chip compares its own name with the state to choose
 * selected or plain styling.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ══════════════ 分类筛选条 ══════════════ */
@Composable
fun NovelCategoryRow(cats: List<String>, currentCat: androidx.compose.runtime.MutableState<String>) {
    LazyRow(contentPadding = PaddingValues(horizontal = 22.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by position, so if cats holds duplicate names, all of them show as
        // selected when one is chosen.
        items(cats) { c ->
            val sel = currentCat.value == c
            // Shadow comes before clip, so it draws outside the rounded shape. Padding comes after
            // bouncyClickable, so the tap area includes the padded space.
            Box(
                Modifier
                    .shadow(
                        elevation = if (sel) 6.dp else 2.dp,
                        shape = RoundedCornerShape(13.dp),
                        spotColor = purple.copy(alpha = 0.2f)
                    )
                    .clip(RoundedCornerShape(13.dp))
                    .background(
                        brush = if (sel) Brush.linearGradient(listOf(Color(0xFFFF8FB8), Color(0xFFA78BFA))) else SolidColor(Color.White)
                    )
                    .bouncyClickable { currentCat.value = c }.padding(horizontal = 15.dp, vertical = 8.dp)
            ) {
                // Selected text is white so it reads on the gradient. The other chips use ink2 on
                // white.
                Text(c, color = if (sel) Color.White else ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
