/*
 * An author's page over the doujin home, opened from the authors row (profileAuthor): the avatar,
 * name and rank, then the author's works (madoka_doujin_author_works) with their count and the
 * likes they got; a tapped work opens its detail.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * detailWork is shared with the caller: the grid items set it to open a work's detail, and onBack
 * is handed to the top bar.
 */
@Composable
internal fun DjAuthorProfile(author: DjAuthor, detailWork: MutableState<DjWork?>, onBack: () -> Unit) {
    val context = LocalContext.current
    // null means the works have not been loaded yet; loadDjWorks writes the result into this
    // holder.
    val loaded = remember { mutableStateOf<List<DjWork>?>(null) }
    // The effect is keyed on author.id, so showing another author starts a new load. loaded is not
    // reset here, so the old list stays on screen until the new result is written.
    LaunchedEffect(author.id) { loadDjWorks(context, mapOf("action" to "madoka_doujin_author_works", "author_id" to author.id.toString()), loaded) }
    // orEmpty counts a list that is not loaded yet as empty, so the header shows 0 works and 0
    // likes while loading.
    val works = loaded.value.orEmpty()
    // There are two fixed columns. The top bar and the header span both, and each work fills one
    // cell.
    LazyVerticalGrid(
        GridCells.Fixed(2), Modifier.fillMaxSize().background(madokaBg).statusBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // maxLineSpan makes the top bar as wide as the whole grid instead of one column.
        item(span = { GridItemSpan(maxLineSpan) }) { MadokaTopBar("作者主页", onBack) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // When avatarUrl is empty, SmartAvatar gets the emoji instead. The author's c1 and
                // c2 colours form the gradient behind it.
                SmartAvatar(author.avatarUrl.ifEmpty { author.emoji }, Modifier.size(84.dp).clip(CircleShape), Brush.linearGradient(listOf(Color(author.c1), Color(author.c2))), 36)
                Text(author.name, color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 10.dp))
                Text("活跃作者 No.${author.rank}", color = violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The count and the likes cover only the loaded works. Likes of 3, 5 and 0 give "3
                // 部作品 · 获赞 8".
                Text("${works.size} 部作品 · 获赞 ${works.sumOf { it.likes }}", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        // DjWorkGridItem builds each cell's content from the works list and the shared detailWork
        // holder; that holder is how a tap opens the detail.
        items(works.size, itemContent = DjWorkGridItem(works, detailWork))
    }
}
