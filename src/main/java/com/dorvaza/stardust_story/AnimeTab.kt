/*
 * Public tab descriptor pairing an id, name and emoji with two Compose colors, c1 and c2.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

data class AnimeTab(
    val id: String,
    val name: String,
    val emoji: String,
    val c1: Color,
    val c2: Color,
)
