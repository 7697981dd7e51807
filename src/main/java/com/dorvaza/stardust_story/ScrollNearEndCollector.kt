/*
 * Passes a position downstream only when it is non-null and within three items of the list's
 * current end.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class ScrollNearEndCollector(
    private val downstream: FlowCollector<Int?>,
    private val listState: LazyListState
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        if (value == null) return
        val total = listState.layoutInfo.totalItemsCount
        // With 20 items, positions 17 and above pass and 16 is dropped.
        if (value >= total - 3) {
            downstream.emit(value)
        }
    }
}
