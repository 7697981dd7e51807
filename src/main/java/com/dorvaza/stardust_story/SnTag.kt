/*
 * Pairs a tag key with its label, emoji and two Compose colors.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

data class SnTag(val key: String, val label: String, val emoji: String, val bg: Color, val fg: Color)
