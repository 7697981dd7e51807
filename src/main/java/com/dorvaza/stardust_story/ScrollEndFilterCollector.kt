/*
 * Wraps a downstream collector and forwards only non-null last-visible indices near the end of the
 * list.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class ScrollEndFilterCollector(
    private val collector: FlowCollector<Int?>,
    private val listState: LazyListState,
) : FlowCollector<Int?> {
    /**
     * With 20 items, indices 18 and 19 pass and 17 is dropped; with fewer than 3 items, every
     * non-null index passes.
     */
    override suspend fun emit(value: Int?) {
        // Only passes on indices within the last two items of the list.
        if (value != null && value >= listState.layoutInfo.totalItemsCount - 2) {
            collector.emit(value)
        }
    }
}
