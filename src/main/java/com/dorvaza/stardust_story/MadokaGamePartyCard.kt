/*
 * The party card on the map while in a party: the members (the leader crowned) with their HP, and
 * for a member who is not the leader a toggle to follow the leader; leaving the party. Both go out
 * over the game WebSocket and come back as party_update.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun MadokaGamePartyCard(party: JSONObject, myUserId: Int, isFollowing: Boolean, modifier: Modifier) {
    val leader = party.optString("leader")
    val members = party.optJSONObject("members") ?: JSONObject()
    Column(modifier.width(150.dp).background(Color(0xAA000000), RoundedCornerShape(10.dp)).padding(10.dp, 6.dp)) {
        Text("👥 队伍", color = GameGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        members.keys().forEach { uid ->
            val m = members.optJSONObject(uid) ?: return@forEach
            Text(
                (if (uid == leader) "👑 " else "") + m.optString("nickname") + "  ❤️${m.optInt("hp")}/${m.optInt("maxHp")}" + if (m.optBoolean("follow")) " · 跟随中" else "",
                color = Color.White, fontSize = 11.sp
            )
        }
        Row {
            if (leader != myUserId.toString()) CardAction(if (isFollowing) "取消跟随" else "跟随队长") { GameWebSocketManager.sendPartyFollowToggle() }
            CardAction("离队") { GameWebSocketManager.sendPartyLeave() }
        }
    }
}

@Composable
private fun CardAction(label: String, onClick: () -> Unit) {
    Text(label, color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp, end = 6.dp)
        .background(GamePink, RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(8.dp, 3.dp))
}
