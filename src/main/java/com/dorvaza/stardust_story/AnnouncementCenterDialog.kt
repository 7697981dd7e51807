/*
 * The announcement centre: a dialog with a site tab and a community tab, each listing that kind's
 * announcements loaded from the server when the tab is chosen.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONObject

@Composable
fun AnnouncementCenterDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentTab = remember { mutableStateOf("site") }
    val isLoading = remember { mutableStateOf(true) }
    val announcements = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // 切换标签时重新加载该类公告
    LaunchedEffect(currentTab.value) {
        launchAnnouncementCenterLoad(currentTab, scope, isLoading, context, announcements)
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("公告中心", color = ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                listOf("site" to "主站公告", "community" to "社区公告").forEach { (key, label) ->
                    Text(
                        label, color = if (currentTab.value == key) violet else muted, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable { currentTab.value = key }
                    )
                }
            }
            Box(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
                if (isLoading.value) {
                    CircularProgressIndicator(color = purple)
                } else if (announcements.value.isEmpty()) {
                    Text("暂无公告", color = muted, fontSize = 13.sp)
                } else {
                    LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(announcements.value) { ann ->
                            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(bgColor).padding(12.dp)) {
                                Text(ann.optString("title"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text(ann.optString("content"), color = ink2, fontSize = 12.sp)
                                Text("${ann.optString("sender")} · ${ann.optString("time")}", color = muted, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
            Text("关闭", color = violet, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.End).bouncyClickable(onClick = onDismiss))
        }
    }
}
