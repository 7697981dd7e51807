/*
 * Pink-to-purple pill button that bounces when tapped; flat grey and untappable when disabled.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BouncyGradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    innerPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
    shape: Shape = CircleShape,
    textSize: TextUnit = 14.sp
) {
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (enabled) Brush.linearGradient(listOf(pinkLight, purple)) else SolidColor(Color(0xFFE4E0EE)))
            .then(if (enabled) Modifier.bouncyClickable(onClick = onClick) else Modifier)
            .padding(innerPadding),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (enabled) Color.White else Color(0xFFB4AEC6), fontSize = textSize, fontWeight = FontWeight.Bold)
    }
}
