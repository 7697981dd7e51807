/*
 * Draws an 18 dp heart icon, filled with a fixed accent tint when liked and outlined in ink2
 * otherwise.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LikeIcon(liked: Boolean) {
    // The content description is null, so accessibility services get no label for this icon.
    Icon(if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, null, tint = if (liked) Color(0xFFFF6B9D) else ink2, modifier = Modifier.size(18.dp))
}
