/*
 * Draws one row of a lazy feed list: it casts the item at the given index to `FeedPost` and shows
 * it with `FeedPostCard`, passing a select callback and a like callback. Both callbacks are kept
 * in composition. Select writes to the shared `selectedPostId` state. Like updates the shared
 * `feeds` list. When the change flags show that neither scope nor index changed and the composer
 * is skipping, the body is skipped.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

class ItemContent2(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val selectedPostId: MutableState<String?>,
    private val feeds: MutableState<List<FeedPost>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope bits unset, the composer is asked and dirty gets 0x04 when
        // it differs or 0x02 when it does not; the index check below does the same with 0x20 and
        // 0x10.
        if (changed and 0x0000000e == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x00000004 else 0x00000002
        }
        if (changed and 0x00000070 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x00000020 else 0x00000010
        }
        // Skip when neither the scope nor the index changed
        if (dirty and 0x000002db == 0x00000092 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -0x1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // The cast throws `ClassCastException` for any entry that is not a `FeedPost`.
            val item = items[index] as FeedPost
            composer.startReplaceableGroup(249843984)
            sourceInformation(composer, "C*522@21954L28,523@22022L2930,520@21869L3105:HomeScreen.kt#qy05q5")
            composer.startReplaceableGroup(-269035538)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // The select action depends only on the item, so it is rebuilt only when the item
            // changes.
            val onSelect = composer.cache(composer.changed(item)) { PostSelectAction(item, selectedPostId) }
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-269030460)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val invalid = composer.changed(item) or composer.changedInstance(coroutineScope) or
                composer.changedInstance(context)
            // The like action also captures scope and context, so a change to any of the three
            // rebuilds it. Otherwise the row keeps the same instance.
            val onLike = composer.cache(invalid) {
                PostLikeAction(
                    item,
                    coroutineScope,
                    feeds,
                    context
                )
            }
            composer.endReplaceableGroup()
            FeedPostCard(item, onSelect, onLike, composer, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
