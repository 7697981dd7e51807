/*
 * Small rounded badge for one item stat (e.g. "攻击 +5") on the hall's item and market cards.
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
 * Shows the given text as is, such as a stat name with its bonus.
 */
@Composable
fun InventoryStatBadge(text: String) {
    // Clip comes before background, so the fill takes the 8dp rounded shape. Padding comes after
    // background, so the space around the text stays inside the fill.
    Text(
        text, color = MadokaHallRedDark, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFFFF0F4)).padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
