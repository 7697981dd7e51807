/*
 * Draws a horizontally scrolling row with one AnimeTabItem per tab. Every tab gets the same two
 * MutableState holders, so a value one tab writes is seen by all the others and by the caller.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CommunityTabRow(
    animeTabs: List<AnimeTab>,
    selectedCommunity: MutableState<String>,
    selectedTopic: MutableState<String>,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With no keys, items are tracked by position, and every tab gets a null content type.
        items(
            count = animeTabs.size,
            key = null,
            contentType = ItemContentTypeFn(NullItemType, animeTabs),
        ) { index ->
            AnimeTabItem(animeTabs[index], selectedCommunity, selectedTopic)
        }
    }
}
