/*
 * Draws one hero group's name at 12sp. When index equals currentIndex the name is pink and extra
 * bold; otherwise it is white at normal weight.
 */
package com.dorvaza.stardust_story

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun GroupLabel(group: MadokaCreateHeroGroup, index: Int, currentIndex: Int) {
    Text(
        text = group.name,
        color = if (index == currentIndex) MadokaCreatePink else MadokaCreateTextWhite,
        fontSize = 12.sp,
        fontWeight = if (index == currentIndex) FontWeight.ExtraBold else FontWeight.Normal,
    )
}
