/*
 * One tab of the hall's record page (成就墙 / 时间线); filled while state.recordTab is its key.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only draws the chip: selection is read from state.recordTab and a tap runs onClick, so changing
 * the tab is left to the caller. The selected chip is white text on MadokaHallRedDark, the others
 * ink on white; padding after the click modifier keeps the padded area tappable.
 */
@Composable
internal fun MadokaHallRecordTab(label: String, key: String, state: MadokaHallState, onClick: () -> Unit) {
    val sel = state.recordTab == key
    Text(
        label, color = if (sel) MadokaHallWhite else ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (sel) MadokaHallRedDark else MadokaHallWhite)
            .bouncyClickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp)
    )
}
