/*
 * The favourites card of the "me" tab: my favourite posts and novels, loaded a page at a time
 * through favoritesInitialLoad and loadFavorites, each with a 取消收藏 button that goes through
 * favoriteToggle (posts) or novelFavoriteToggle (novels) and reloads the list.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MeScreenFavoritesContent(context: Context, scope: CoroutineScope) {
    val isLoading = remember { mutableStateOf(true) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val favorites = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    LaunchedEffect(Unit) { favoritesInitialLoad(scope, isLoading, hasMore, context, page, favorites) }

    Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("⭐ 我的收藏", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (!isLoading.value && favorites.value.isEmpty()) Text("还没有收藏任何内容~", color = muted, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(favorites.value, key = { it.optString("type") + it.optInt("id") }) { fav ->
                val isNovel = fav.optString("type") == "novel"
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (isNovel) "📖" else "📝", fontSize = 18.sp)
                    Text(fav.optString("title"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                    Text("取消收藏", color = Color(0xFFE26B6B), fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFFFFEAEA))
                            .clickable {
                                scope.launch {
                                    if (isNovel) novelFavoriteToggle(context, fav.optInt("id"), scope, isLoading, hasMore, page, favorites)
                                    else favoriteToggle(context, fav.optInt("id"), scope, isLoading, hasMore, page, favorites)
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
            item {
                when {
                    isLoading.value -> Text("加载中...", color = muted, fontSize = 13.sp)
                    hasMore.value -> Text("加载更多", color = violet, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { loadFavorites(scope, isLoading, hasMore, context, page, favorites, false) })
                }
            }
        }
    }
}
