/*
 * Filters emitted indices against the list's live layout before passing them to the wrapped
 * collector.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// Passes on only indices within the last three items of the list.
internal class AllPostsScrollFilterCollector(private val collector: FlowCollector<Int?>, 
                                private val listState: LazyListState) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Null is dropped; with 20 items the bound is 17, so indices 17 and above pass.
        if (value != null && value >= listState.layoutInfo.totalItemsCount - 3) {
            collector.emit(value)
        }
    }
}
