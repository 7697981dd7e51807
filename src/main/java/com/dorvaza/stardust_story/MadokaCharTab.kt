/*
 * One tab of a Madoka character's page ("留言板" or "帖子"): a gradient pill when selected, white
 * otherwise; a tap goes to the caller.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Paints the box with a linear gradient from pinkLight to purple when selected. When unselected it
 * uses a white-to-white gradient, so both states go through the same Brush background call. Width
 * comes from the caller's modifier, which is applied first.
 */
@Composable
fun MadokaCharTab(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The clip comes before the background so the gradient fills only the rounded shape.
    // bouncyClickable comes before padding, so the tap area includes the 10dp vertical padding.
    Box(
        modifier.clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(if (selected) listOf(pinkLight, purple) else listOf(Color.White, Color.White)))
            .bouncyClickable(onClick = onClick).padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // White text sits on the gradient when selected; ink2 text sits on the white background
        // otherwise.
        Text(text, color = if (selected) Color.White else ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
