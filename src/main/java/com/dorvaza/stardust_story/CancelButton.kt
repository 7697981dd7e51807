/*
 * The grey secondary button of the account dialogs, taking an even share of the row; greyed out
 * and untappable when not enabled.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CancelButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.weight(1f)
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF2EFF8))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (enabled) ink2 else muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
