/*
 * One topic filter chip: white with dark text, or the pink-to-purple gradient with white text and a
 * shadow when selected; tapping it runs onClick.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TopicChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .shadow(if (selected) 6.dp else 0.dp, RoundedCornerShape(13.dp), spotColor = Purple.copy(alpha = 0.5f))
            .clip(RoundedCornerShape(13.dp))
            .background(if (selected) Brush.linearGradient(listOf(PinkLight, Purple)) else SolidColor(Color.White))
            .bouncyClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Text(text, color = if (selected) Color.White else Ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
