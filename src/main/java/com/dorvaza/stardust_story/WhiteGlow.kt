/*
 * The soft white glow under the centre dot of a CP pair on the star map.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

fun Modifier.whiteGlow(): Modifier = shadow(6.dp, CircleShape, ambientColor = Color.White, spotColor = Color.White)
