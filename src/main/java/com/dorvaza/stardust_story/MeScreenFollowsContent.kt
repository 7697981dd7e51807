/*
 * The follows card of the "me" tab: my following and my followers as two tabs loaded through
 * followsInitialLoad, the following count against its limit, mutual follows marked, and an
 * unfollow button on the following tab that goes through followToggle and reloads the tab.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MeScreenFollowsContent(context: Context, scope: CoroutineScope) {
    val currentTab = remember { mutableStateOf("following") }
    val isLoading = remember { mutableStateOf(true) }
    val friends = remember { mutableStateOf<List<FollowUser>>(emptyList()) }
    val currentCount = remember { mutableIntStateOf(0) }
    val limitCount = remember { mutableIntStateOf(50) }

    LaunchedEffect(currentTab.value) {
        isLoading.value = true
        followsInitialLoad(currentTab, scope, isLoading, context, friends, currentCount, limitCount)
    }

    Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((tab, label) in listOf("following" to "我的关注", "followers" to "我的粉丝")) {
                Text(label, color = if (currentTab.value == tab) Color.White else ink2, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (currentTab.value == tab) purple else violetLight)
                        .clickable { currentTab.value = tab }.padding(horizontal = 16.dp, vertical = 8.dp))
            }
        }
        if (currentTab.value == "following") Text("已关注 ${currentCount.intValue}/${limitCount.intValue}", color = muted, fontSize = 12.sp)
        if (isLoading.value) Text("加载中...", color = muted, fontSize = 13.sp)
        else if (friends.value.isEmpty()) Text("这里还空空的哦~", color = muted, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(friends.value, key = { it.id }) { user ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    SmartAvatar(user.avatar ?: user.nickname.take(1), Modifier.size(40.dp).clip(CircleShape))
                    Text(user.nickname, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                    if (user.isMutual) Text("互相关注", color = pink, fontSize = 11.sp, modifier = Modifier.padding(end = 8.dp))
                    if (currentTab.value == "following") {
                        Text("取消关注", color = ink2, fontSize = 12.sp,
                            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFFF5F2FB))
                                .clickable { scope.launch { followToggle(context, user, currentTab, scope, isLoading, friends, currentCount, limitCount) } }
                                .padding(horizontal = 12.dp, vertical = 6.dp))
                    }
                }
            }
        }
    }
}
