/*
 * The "my works" card of the "me" tab: my posts and novels, the first page through
 * initialWorksLoad and the next ones through scrollLoadWatcher as the list nears its end. A tap
 * reports the work's id and source type ("dynamic" for a post) to onItemClick.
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun WorksContent(context: Context, onItemClick: (id: Int, type: String) -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val works = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) { initialWorksLoad(scope, isLoading, hasMore, context, page, works) }
    LaunchedEffect(listState) { scrollLoadWatcher(listState, hasMore, isLoading, scope, context, page, works) }

    Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("✍️ 我的作品", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (!isLoading.value && works.value.isEmpty()) Text("还没有发布过作品~", color = muted, fontSize = 13.sp)
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(works.value, key = { it.optString("source_type") + "_" + it.optInt("id") }) { work ->
                val type = work.optString("source_type")
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFFF9F7FE))
                    .clickable { onItemClick(work.optInt("id"), type) }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (type == "dynamic") "📝" else "📖", fontSize = 18.sp)
                    Text(work.optString("title"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                    Text(if (type == "dynamic") "动态" else "小说", color = muted, fontSize = 11.sp)
                }
            }
            if (isLoading.value) item { Text("加载中...", color = muted, fontSize = 13.sp) }
        }
    }
}
