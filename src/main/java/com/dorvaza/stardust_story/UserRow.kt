/*
 * One recommended user on the home screen: avatar, nickname and a follow button that runs onFollow.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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

@Composable
fun UserRow(user: RecommendUser, onFollow: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 5.dp).clip(RoundedCornerShape(18.dp))
            .background(Color.White).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SmartAvatar(user.avatar ?: user.nickname.take(1), Modifier.size(40.dp).clip(CircleShape))
        Spacer(Modifier.width(12.dp))
        Text(user.nickname, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(
            "+ 关注", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Brush.linearGradient(listOf(pinkLight, purple)))
                .bouncyClickable(onClick = onFollow).padding(horizontal = 14.dp, vertical = 6.dp)
        )
    }
}
