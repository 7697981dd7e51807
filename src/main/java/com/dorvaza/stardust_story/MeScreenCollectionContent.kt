/*
 * The collection card of the "me" tab (图鉴): every kind of item with the ones I own lit up, my
 * owned count against the total, and my achievements, loaded through CollectionStartLoad.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun MeScreenCollectionContent(context: Context, scope: CoroutineScope) {
    val isLoading = remember { mutableStateOf(true) }
    val collectionItems = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val totalItemsCount = remember { mutableIntStateOf(0) }
    val achievements = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val ownedItemsCount = remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) {
        CollectionStartLoad(scope, isLoading, context, collectionItems, totalItemsCount, achievements, ownedItemsCount).start()
    }

    Column(Modifier.fillMaxWidth().heightIn(max = 600.dp).clip(RoundedCornerShape(24.dp)).background(Color.White)
        .verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("📖 我的图鉴", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (isLoading.value) Text("加载中...", color = muted, fontSize = 13.sp)
        else Text("已收集 ${ownedItemsCount.intValue}/${totalItemsCount.intValue}", color = ink2, fontSize = 13.sp)
        for (row in collectionItems.value.chunked(4)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (item in row) {
                    val owned = item.optBoolean("owned")
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF9F7FE)).padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(item.optString("icon"), fontSize = 24.sp, modifier = Modifier.alpha(if (owned) 1f else 0.3f))
                        Text(if (owned) item.optString("name") else "???", color = if (owned) ink2 else muted, fontSize = 10.sp, maxLines = 1)
                    }
                }
                // 末行不满四个时补位，格子宽度保持一致
                repeat(4 - row.size) { Column(Modifier.weight(1f)) { } }
            }
        }
        Text("🏆 成就", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        for (a in achievements.value) {
            val unlocked = a.optBoolean("unlocked")
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (unlocked) Color(0xFFFFF3E2) else Color(0xFFF5F2FB))
                .padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(a.optString("icon"), fontSize = 22.sp, modifier = Modifier.alpha(if (unlocked) 1f else 0.4f))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(a.optString("title"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(a.optString("desc"), color = muted, fontSize = 11.sp)
                }
                Text(if (unlocked) "已达成" else "未达成", color = if (unlocked) pink else muted, fontSize = 12.sp)
            }
        }
    }
}
