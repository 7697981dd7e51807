/*
 * Draws one row of a lazy list for a pending application, taken from the JSON object at the given
 * index. It reads the applicant's id, nickname and avatar, shows the avatar and nickname, and
 * places an approve and a reject button at the row's end. Each button starts a coroutine in the
 * caller's scope that passes guildId, the applicant id and onRefreshData to acceptGuildApp or
 * rejectGuildApp, so refreshing the list is left to those functions.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
import kotlinx.coroutines.launch

/**
 * 应用审批列表项
 */
@Composable
fun LazyItemScope.ManageAppsItem(
    apps: List<org.json.JSONObject>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    guildId: Int,
    onRefreshData: () -> Unit,
    index: Int
) {
    // The caller must pass an index inside apps, because an index out of range throws during
    // composition.
    val app = apps[index]
    // The opt getters return defaults instead of throwing, so an entry with no app_id is sent with
    // the id 0.
    val appId = app.optInt("app_id")
    val nickname = app.optString("nickname")
    val avatar = app.optString("avatar")
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SmartAvatar(
            url = avatar,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp)),
            fontSize = 18
        )
        
        Spacer(modifier = Modifier.width(12.dp))
        
        // A weight of 1 gives the name all the width that the avatar, spacers and buttons leave,
        // which pushes both buttons to the right edge.
        Text(
            text = nickname,
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF4ED9A4))
                .clickable {
                    // Launching in the passed scope keeps the request out of composition, and
                    // every tap starts a new coroutine, so quick repeated taps send repeated
                    // requests.
                    scope.launch {
                        acceptGuildApp(context, guildId, appId, onRefreshData)
                    }
                }
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text("同意", color = Color.White, fontSize = 12.sp)
        }
        
        Spacer(modifier = Modifier.width(8.dp))
        
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color.LightGray)
                .clickable {
                    scope.launch {
                        rejectGuildApp(context, guildId, appId, onRefreshData)
                    }
                }
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text("拒绝", color = Color.White, fontSize = 12.sp)
        }
    }
}
