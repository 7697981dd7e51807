/*
 * Renders one tag of a lazy list as a chip that shows as selected when its key equals the current
 * filter.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TagItemContent(
    private val items: List<SnTag>,
    private val tagFilter: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val tag = items[index]
    // Keying remember on the tag reuses the click handler across recompositions until a different
    // tag lands at this index.
    val onClick = remember(tag) { TagFilterClick(tag, tagFilter) }
        SnChip("${tag.emoji.let { e -> "$e " }}${tag.label}", tagFilter.value == tag.key, onClick)
    }
}
