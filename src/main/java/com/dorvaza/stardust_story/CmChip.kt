/*
 * One pill-shaped filter chip of the memories page: pink when selected, white otherwise.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: the caller owns the selection and flips it in onClick, and the chip only mirrors the
 * selected flag in its text colour, weight and fill.
 */
@Composable
fun CmChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order shapes the pill: the outer end padding spaces chips apart outside the fill,
    // clip comes before background so the fill is rounded, and the click handler sits before the
    // inner padding, so the padded area also takes taps.
    Text(
        text,
        color = if (selected) Color.White else CmInk,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(14.dp))
            .background(if (selected) CmPink else Color.White)
            .bouncyClickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp)
    )
}
