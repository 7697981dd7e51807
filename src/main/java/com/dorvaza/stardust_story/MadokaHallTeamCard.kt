/*
 * A team recruitment card: the room's title, leader, description and member count (已满 when full),
 * with a 申请入队 button.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MadokaHallTeamCard(room: MadokaHallTeamRoom, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp, 4.dp).clip(RoundedCornerShape(14.dp)).background(MadokaHallWhite).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(room.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(if (room.full) "已满" else "${room.count}/${room.max}", color = if (room.full) muted else MadokaHallRedDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text("${room.icon} 队长 ${room.leader}", color = muted, fontSize = 12.sp)
        Text(room.desc, color = ink, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
        if (!room.full) BouncyGradientButton("申请入队", onClick = onClick, textSize = 12.sp)
    }
}
