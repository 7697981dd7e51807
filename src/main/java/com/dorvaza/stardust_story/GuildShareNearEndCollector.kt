/*
 * Passes an index downstream only when it is in the last two positions: with 20 items, indices 18
 * and 19 pass, and null never does.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class GuildShareNearEndCollector(
    private val downstream: FlowCollector<Int?>,
    private val listState: LazyListState
) : FlowCollector<Int?> {
    override suspend fun emit(index: Int?) {
        if (index != null && index >= listState.layoutInfo.totalItemsCount - 2) {
            downstream.emit(index)
        }
    }
}
