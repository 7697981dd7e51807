/*
 * Forwards a last-visible index downstream only when it is non-null and within three items of the
 * list's end.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class MadokaFeedFilterCollector(
    private val collector: FlowCollector<Int?>,
    private val listState: LazyListState
) : FlowCollector<Int?> {
    override suspend fun emit(lastIdx: Int?) {
        // With 20 items, indexes 17 to 19 pass and 16 is dropped.
        if (lastIdx != null && lastIdx >= listState.layoutInfo.totalItemsCount - 3) {
            collector.emit(lastIdx)
        }
    }
}
