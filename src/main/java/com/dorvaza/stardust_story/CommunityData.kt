/*
 * Pairs id, name, shortName and emoji strings with a list of Compose Color values.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

data class CommunityData(val id: String, val name: String, val shortName: String, val emoji: String, val colors: List<Color>)
