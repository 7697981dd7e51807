/*
 * Immutable entry pairing an icon and name with a Compose color, unlocked by default.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

data class YumemiModule(
    val icon: String,
    val name: String,
    val bg: Color,
    val locked: Boolean = false
)
