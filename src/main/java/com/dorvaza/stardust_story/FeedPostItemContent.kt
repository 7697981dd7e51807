/*
 * Draws one row of a lazy feed list: it casts the item at the given index to `FeedPost` and shows
 * it with `FeedPostCard`, passing a select callback and a like callback. Both callbacks are kept
 * in composition. Select writes to the shared `selectedPostId` state. Like updates the shared
 * `feeds` list.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class FeedPostItemContent(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val selectedPostId: MutableState<Int?>,
    private val feeds: MutableState<List<FeedPost>>
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
            // The cast throws `ClassCastException` for any entry that is not a `FeedPost`.
            val item = items[index] as FeedPost
            // The select action depends only on the item, so it is rebuilt only when the item
            // changes.
            val onSelect = remember(item) { SelectFeedPostAction(item, selectedPostId) }
            // The like action also captures scope and context, so a change to any of the three
            // rebuilds it. Otherwise the row keeps the same instance.
            val onLike = remember(item, coroutineScope, context) {
                PostLikeAction(
                    item,
                    coroutineScope,
                    feeds,
                    context
                )
            }
            FeedPostCard(item, onSelect, onLike)
    }
}
