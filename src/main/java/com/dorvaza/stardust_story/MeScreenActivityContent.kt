/*
 * The recent-activity card of the "me" tab: my activity by tab (全部, 回复, 好友, 成就), loaded
 * page by page through loadActivities; a tab change reloads from the first page, and
 * MeScreenActivityFooter under the list loads the next page.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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

@Composable
fun MeScreenActivityContent(context: Context, scope: CoroutineScope) {
    val isLoading = remember { mutableStateOf(true) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val tab = remember { mutableStateOf("all") }
    val activities = remember { mutableStateOf<List<NotificationItem>>(emptyList()) }

    LaunchedEffect(tab.value) {
        page.intValue = 1
        loadActivities(scope, isLoading, hasMore, context, activities, tab.value, 1, true)
    }

    Column(Modifier.fillMaxWidth().heightIn(max = 600.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("🕒 最近动态", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((key, label) in listOf("all" to "全部", "reply" to "回复", "friend_activity" to "好友", "achievement" to "成就")) {
                Text(label, color = if (tab.value == key) Color.White else ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (tab.value == key) purple else violetLight)
                        .clickable { tab.value = key }.padding(horizontal = 14.dp, vertical = 7.dp))
            }
        }
        if (!isLoading.value && activities.value.isEmpty()) Text("还没有动态~", color = muted, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(activities.value, key = { it.id }) { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(when (a.type) { "madoka_reply", "work_reply", "reply" -> "💬"; "friend_activity" -> "👥"; "achievement" -> "🏆"; else -> "📨" }, fontSize = 20.sp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(a.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        if (a.content.isNotEmpty()) Text(a.content, color = ink2, fontSize = 12.sp)
                    }
                    Text(a.time, color = muted, fontSize = 11.sp)
                }
            }
            item { MeScreenActivityFooter(isLoading, hasMore, page, tab, activities, context, scope) }
        }
    }
}
