/*
 * Turns a stored cover gradient such as "0xFF9EB8A1|0xFF5A8075" into a Brush: a gradient for two or
 * more colours, a flat fill for one, the app gradient when nothing can be read.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

fun parseBrushFromHex(hex: String): Brush {
    val colors = hex.split("|").mapNotNull { it.trim().removePrefix("0x").toLongOrNull(16)?.let { v -> Color(v) } }
    return when {
        colors.size > 1 -> Brush.linearGradient(colors)
        colors.size == 1 -> SolidColor(colors[0])
        else -> Brush.linearGradient(listOf(pinkLight, purple))
    }
}
