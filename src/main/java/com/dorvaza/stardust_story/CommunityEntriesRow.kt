/*
 * Draws a horizontally scrolling row with one CommunityEntryItem per community entry, itself used
 * as the content of one lazy-list item. Every card receives the same MutableState holders for the
 * Cl home, Star home, building entry and avatar map, so all cards read and write one set of state
 * owned by the caller.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class CommunityEntriesRow(
    private val communityEntries: List<CommunityEntry>,
    private val onOpenMadokaHome: () -> Unit,
    private val showClHome: MutableState<Boolean>,
    private val showStarHome: MutableState<Boolean>,
    private val buildingEntry: MutableState<CommunityEntry?>,
    private val communityAvatars: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Row content is rebuilt only when the entries or the home callback change.
        val lazyListScope = remember<LazyListScope.() -> Unit>(communityEntries, onOpenMadokaHome) {
            {
                // With a null key, items are identified by their position, and
                // CommunityNullContentType gives every card the same null content type.
                items(
                    count = communityEntries.size,
                    key = null,
                    contentType = CommunityItemContentType(contentType = CommunityNullContentType, items = communityEntries),
                ) { index ->
                    CommunityEntryItem(
                        communityEntries,
                        index,
                        onOpenMadokaHome,
                        showClHome,
                        showStarHome,
                        buildingEntry,
                        communityAvatars,
                    )
                }
            }
        }
        // Cards sit 22dp from the row's left and right edges, 14dp from its top and bottom, and
        // 12dp apart.
        val contentPadding = PaddingValues(horizontal = 22.dp, vertical = 14.dp)
        val horizontalArrangement = Arrangement.spacedBy(12.dp)
        LazyRow(
            contentPadding = contentPadding,
            horizontalArrangement = horizontalArrangement,
            content = lazyListScope,
        )
    }
}
