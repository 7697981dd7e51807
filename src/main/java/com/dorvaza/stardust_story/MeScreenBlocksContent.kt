/*
 * The block-list card of the "me" tab: the users I blocked, loaded through blocksContentRefresh
 * with their count in the title, each with an unblock button that goes through
 * toggleBlockAndRefresh and reloads the list.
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
import org.json.JSONObject

@Composable
fun MeScreenBlocksContent(context: Context, scope: CoroutineScope) {
    val isLoading = remember { mutableStateOf(true) }
    val blocks = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val count = remember { mutableIntStateOf(0) }
    val onCountChanged: (Int) -> Unit = { count.intValue = it }

    LaunchedEffect(Unit) { blocksContentRefresh(scope, context, onCountChanged, isLoading, blocks) }

    Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("🚫 黑名单 (${count.intValue})", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (isLoading.value) Text("加载中...", color = muted, fontSize = 13.sp)
        else if (blocks.value.isEmpty()) Text("没有拉黑任何人~", color = muted, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(blocks.value, key = { it.optInt("id") }) { user ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    SmartAvatar(user.optString("avatar").ifEmpty { user.optString("nickname").take(1) }, Modifier.size(40.dp).clip(CircleShape))
                    Text(user.optString("nickname"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                    Text("解除拉黑", color = Color(0xFFE26B6B), fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFFFFEAEA))
                            .clickable { scope.launch { toggleBlockAndRefresh(context, user.optInt("id"), scope, onCountChanged, isLoading, blocks) } }
                            .padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
        }
    }
}
