/*
 * Draws an 18 dp star icon, filled with a fixed accent tint when favorited and outlined in ink2
 * otherwise, in the same way as LikeIcon.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun FavoritedIcon(favorited: Boolean) {
    // A null content description leaves the icon without a label for screen readers.
    Icon(
        if (favorited) Icons.Filled.Star else Icons.Outlined.StarBorder, null,
        tint = if (favorited) Color(0xFFFFC46B) else ink2,
        modifier = Modifier.size(18.dp),
    )
}
