/*
 * Renders the daily recommendations section of a lazy list from a shared MutableState list.
 * Content reads dailyRecommends on each composition, so assigning a new list redraws the section.
 * An empty list shows a centered placeholder text; otherwise the books appear as a horizontally
 * scrolling row of DailyRecommendCard items. The only state it changes is jumpNovelId, which
 * receives the tapped book's id.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DailyRecommendItem(
    private val dailyRecommends: MutableState<List<RecommendBook>>,
    private val jumpNovelId: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() {
        // An empty list shows the message instead of an empty row.
        if (dailyRecommends.value.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("今日暂无推荐，去书库发现宝藏吧~", color = muted, fontSize = 12.sp)
            }
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // No key is passed, so items are tracked by position; remember(book) keeps the
                // same click lambda until the book in that slot changes.
                items(dailyRecommends.value) { book ->
                    // Clicking a recommendation asks the host screen to open that novel
                    val onBookClick = remember(book) { { jumpNovelId.value = book.id } }
                    DailyRecommendCard(book, onClick = onBookClick)
                }
            }
        }
    }
}
