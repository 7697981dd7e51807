/*
 * The card that opens when another player on the map is tapped: their name and what can be done
 * with them — whisper (opens the chat on the whisper channel), a friend request or a party invite
 * over the game WebSocket.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MadokaGamePlayerMenu(player: OtherPlayer, modifier: Modifier, onWhisper: () -> Unit, onClose: () -> Unit) {
    Column(modifier.background(Color(0xEE2A1240), RoundedCornerShape(12.dp)).padding(12.dp)) {
        Row {
            Text("${player.icon} ${player.nickname}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("✕", color = Color(0x99FFFFFF), fontSize = 14.sp, modifier = Modifier.clickable(onClick = onClose))
        }
        Spacer(Modifier.height(8.dp))
        Row {
            PlayerAction("私聊") { onWhisper(); onClose() }
            PlayerAction("加好友") { GameWebSocketManager.sendFriendRequest(player.userId); onClose() }
            PlayerAction("邀请组队") { GameWebSocketManager.sendPartyInvite(player.userId); onClose() }
        }
    }
}

@Composable
private fun PlayerAction(label: String, onClick: () -> Unit) {
    Text(label, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(end = 6.dp)
        .background(GamePink, RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(10.dp, 5.dp))
}
