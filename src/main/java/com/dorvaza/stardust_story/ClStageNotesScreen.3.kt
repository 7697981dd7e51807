/*
 * Provides a small shared palette and two rounded white-card composables: a stat tile that stacks
 * a bold value over a small label, and a selectable chip. The chip switches shadow, fill and text
 * styling on its active flag, and forwards taps to onClick through bouncyClickable.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal so other files in the module can reuse it; here SnPink colours stat values, SnMuted
 * their labels and SnInk2 inactive chip text.
 */
internal val SnPink = Color(0xFFD8737A)
internal val SnInk2 = Color(0xFF8A7A72)
internal val SnMuted = Color(0xFFB8A8A0)

@Composable
private fun SnStat(value: String, label: String, modifier: Modifier = Modifier, small: Boolean = false) {
    // Shadow comes before clip so the shadow is not cut off, and clip before background so the
    // white fill gets rounded corners.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier
        .shadow(6.dp, RoundedCornerShape(14.dp), spotColor = Color(0xFFC89678).copy(alpha = 0.35f))
        .clip(RoundedCornerShape(14.dp))
        .background(Color.White)
        .padding(vertical = 9.dp)) {
        // The small flag drops the value from 14sp to 12sp, and maxLines keeps it on one row.
        Text(value, color = SnPink, fontSize = if (small) 12.sp else 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Text(label, color = SnMuted, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun SnChip(text: String, active: Boolean, onClick: () -> Unit) {
    // Clickable sits before padding, so the padded area also takes taps.
    Box(
        modifier = Modifier
            .shadow(if (active) 8.dp else 3.dp, RoundedCornerShape(13.dp),
                spotColor = if (active) Color(0xFFA78BFA).copy(alpha = 0.9f) else Color(0xFFC89678).copy(alpha = 0.5f))
            .clip(RoundedCornerShape(13.dp))
            .background(if (active) Brush.linearGradient(listOf(Color(0xFFFF8FB8), Color(0xFFA78BFA))) else SolidColor(Color.White))
            .bouncyClickable(0.95f) { onClick() }
            .padding(horizontal = 13.dp, vertical = 7.dp)
    ) {
        Text(text, color = if (active) Color.White else SnInk2, fontSize = 11.5.sp, fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Bold)
    }
}
