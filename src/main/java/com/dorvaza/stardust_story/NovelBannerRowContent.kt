/*
 * Renders a horizontal row of book banners as one lazy-list item. When it is not skipped, it
 * remembers a LazyRow content block that reads the banners state and emits one BookBannerItem per
 * entry, all sharing onBookClick. The block is rebuilt only when the handler changes, and the list
 * itself is read fresh each time the block runs.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

/**
 * Holds the state object rather than a list, so the row reads whatever list the state holds when
 * it runs.
 */
internal class NovelBannerRowContent(
    private val onBookClick: (Int) -> Unit,
    private val banners: MutableState<List<BookBanner>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$dirty` = `$changed`
        sourceInformation(`$composer`, "C456@22085L3197,456@21972L3310:NovelScreen.kt#qy05q5")
        // Skips the whole body when the flags report no change and the composer allows skipping.
        if ((`$dirty` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1247137344, `$dirty`, -1, "com.dorvaza.stardust_story.NovelListPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NovelScreen.kt:456)")
        }
        // This gives 22dp on each side and 12dp between items, so three banners get two 12dp gaps:
        // 24dp of spacing inside 44dp of edge padding.
        val values = PaddingValues(horizontal = 22.dp)
        val horizontal: Arrangement.Horizontal = Arrangement.spacedBy(12.dp)
        // The LazyRow content is remembered and only rebuilt when the click handler changes
        `$composer`.startReplaceableGroup(662178679)
        sourceInformation(`$composer`, "CC(remember):NovelScreen.kt#9igjgp")
        val changed = `$composer`.changed(onBookClick)
        val state = banners
        val onBookClick = this.onBookClick
        var value = `$composer`.rememberedValue()
        // The first composition finds Composer.Empty and builds the block; after that, only a
        // different handler replaces it.
        if (changed || value === Composer.Empty) {
            value = object : Function1<LazyListScope, Unit> {
                override fun invoke(
                    `$this$LazyRow`: LazyListScope
                ) {
                    // The list is read when the block runs, so a new banner list appears while the
                    // block is reused; the count and each index below come from this list.
                    val `items$iv` = state.value
                    val contentType = BannerRowDefaultKey
                    // A null key identifies items by position, and every banner maps to a null
                    // content type, so all items share one type; three banners yield indexes 0, 1
                    // and 2.
                    `$this$LazyRow`.items(
                        `items$iv`.size,
                        null,
                        BannerRowContentType(contentType, `items$iv`), composableLambdaInstance(-632812321, true) {
                            `$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int ->
                            var `$dirty` = `$changed`
                            if ((`$changed` and 6) == 0)
                                `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 4 else 2
                            if ((`$changed` and 48) == 0)
                                `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
                            if ((`$dirty` and 147) == 146 && `$composer`.skipping) {
                                `$composer`.skipToGroupEnd()
                                return@composableLambdaInstance
                            }
                            if (isTraceInProgress()) {
                                traceEventStart(-632812321, `$dirty`, -1, "com.dorvaza.stardust_story.NovelListPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NovelScreen.kt:457)")
                            }
                            // The index is always below the count passed above, so this lookup
                            // stays within the list read at the top of the block.
                            BookBannerItem(`items$iv`[index], onBookClick, `$composer`, 0)
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        },
                    )
                }
            }
            `$composer`.updateRememberedValue(value)
        }
        @Suppress("UNCHECKED_CAST")
        val content = value as Function1<LazyListScope, Unit>
        // This must pair with the group started before the remember lookup, on every path through
        // this method.
        `$composer`.endReplaceableGroup()
        LazyRow(
            null,
            null,
            values,
            false,
            horizontal,
            null,
            null,
            false,
            content,
            `$composer`,
            24960,
            235,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
