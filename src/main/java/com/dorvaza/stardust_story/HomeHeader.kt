/*
 * Home header: the user's avatar and a greeting with the nickname, and the bell that opens the
 * notification centre, with a red dot while there are unread notifications.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A stateless row: the caller owns the nickname, avatar and unread flag, and decides what a bell
 * tap does through onNotificationClick.
 */
@Composable
fun HomeHeader(nickname: String, avatarStr: String, hasUnreadNoti: Boolean, onNotificationClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When avatarStr is empty, the first character of the nickname is passed instead. For
        // example, nickname "Luna" with no avatar gives "L".
        SmartAvatar(avatarStr.ifEmpty { nickname.take(1) }, Modifier.size(46.dp).clip(CircleShape), fontSize = 18)
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes all the width left over after the avatar and the bell, which pushes the
        // bell to the far end of the row.
        Column(Modifier.weight(1f)) {
            Text("欢迎回来 ✨", color = muted, fontSize = 12.sp)
            Text(nickname, color = ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
        // Clip comes before background, so the white fill is circular. The whole 42dp circle is
        // the tap target, not just the icon.
        Box(
            Modifier.size(42.dp).clip(CircleShape).background(Color.White).bouncyClickable(onClick = onNotificationClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Outlined.Notifications, contentDescription = "通知", tint = ink2)
            // 有未读通知时显示小红点
            if (hasUnreadNoti) {
                // Aligned to the top end of the 42dp circle and inset by 9dp, the 8dp dot sits
                // over the bell's corner. The semantics give the dot its own description, since a
                // plain Box has none.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(9.dp).size(8.dp).clip(CircleShape).background(pink)
                        .semantics { contentDescription = "未读通知" }
                )
            }
        }
    }
}
