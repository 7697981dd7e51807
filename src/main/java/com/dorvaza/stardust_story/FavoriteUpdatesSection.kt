/*
 * "我的收藏动态" section of the 星之梦 (Yumemi) community home: the newest posts of the feed that the
 * user has favourited, loaded once when the section is shown, or a hint when there are none.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Loads the feed once into the local posts state, then shows at most three posts whose isFavorited
 * flag is set.
 */
@Composable
fun FavoriteUpdatesSection() {
    val context = LocalContext.current
    val posts = remember { mutableStateOf<List<YumemiPost>>(emptyList()) }
    LaunchedEffect(Unit) {
        // The loading, hasMore, page and sort states passed here are fresh and unremembered, used
        // only for this call. The section reads back only posts, starting from page state 1 and
        // sort "newest".
        loadFeed(context, mutableStateOf(false), mutableStateOf(true), mutableIntStateOf(1), mutableStateOf("newest"), posts, true)
    }
    // Filtered on each recomposition over whatever this single load returned. Favourites not in
    // that result are never listed.
    val favorites = posts.value.filter { it.isFavorited }
    Column(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Color.White).padding(16.dp)
    ) {
        Text("我的收藏动态", color = YumemiInk, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        // posts starts empty, so this hint also shows until the load fills it.
        if (favorites.isEmpty()) Text("还没有收藏的帖子，去逛逛吧 ✦", color = YumemiMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        // Example: with five favourites, only the first three in feed order are listed.
        favorites.take(3).forEach {
            Text("★ ${it.title} · ${it.user} ${it.time}", color = YumemiInk, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
