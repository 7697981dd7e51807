/*
 * Describes one quick-access tile; badge is null unless a caller supplies one.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

data class QuickItem(
    val icon: String,
    val label: String,
    val bgColor: Color,
    val badge: String? = null
)
