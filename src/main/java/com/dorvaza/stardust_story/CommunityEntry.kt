/*
 * Immutable entry pairing id, name and emoji strings with a Compose Brush background.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Brush

data class CommunityEntry(val id: String, val name: String, val emoji: String, val bg: Brush)
