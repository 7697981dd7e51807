/*
 * Renders a horizontal row of book banners as one lazy-list item: one BookBannerItem per entry of
 * the banners state, all sharing onBookClick. The list is read fresh each time the row composes.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * Holds the state object rather than a list, so the row reads whatever list the state holds when
 * it runs.
 */
internal class NovelBannerRowContent(
    private val onBookClick: (Int) -> Unit,
    private val banners: MutableState<List<BookBanner>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // This gives 22dp on each side and 12dp between items, so three banners get two 12dp gaps:
        // 24dp of spacing inside 44dp of edge padding.
        LazyRow(contentPadding = PaddingValues(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A null key identifies items by position, and every banner maps to a null content
            // type, so all items share one type.
            val list = banners.value
            items(list.size, contentType = BannerRowContentType(BannerRowDefaultContentType, list)) { index ->
                BookBannerItem(list[index], onBookClick)
            }
        }
    }
}
