/*
 * Forwards an index to the wrapped collector only when it is non-null and near the end of the
 * list.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class CommentPageFilterCollector(
    private val collector: FlowCollector<Int?>,
    private val listState: LazyListState,
) : FlowCollector<Int?> {
    // Passes on only indices that are within the last three items of the list.
    override suspend fun emit(value: Int?) {
        // The total count is read fresh on every emit. With 20 items, 17 passes and 16 is dropped.
        if (value != null && value >= listState.layoutInfo.totalItemsCount - 3) {
            collector.emit(value)
        }
    }
}
