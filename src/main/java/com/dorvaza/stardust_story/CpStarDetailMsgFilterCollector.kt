/*
 * Wraps a collector and forwards only those emitted indices that lie near the end of the list in
 * msgListState.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

class CpStarDetailMsgFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val msgListState: LazyListState,
) : FlowCollector<T> {
    /**
     * With 20 items laid out, index 17 or higher is forwarded and index 16 is dropped.
     */
    override suspend fun emit(value: T) {
        // A null value is dropped, and a non-null value must be an Int.
        val last = value as Int? ?: return
        // Pass on only indices within 3 items of the list's end
        if (last >= msgListState.layoutInfo.totalItemsCount - 3) collector.emit(value)
    }
}
