/*
 * A flow of Int that passes the values of source through CpStarDetailMsgFilterCollector, so its
 * collectors receive only indices near the list's end.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CpStarDetailMsgFilter(
    private val source: Flow<Int>,
    private val msgListState: LazyListState,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(CpStarDetailMsgFilterCollector(collector, msgListState))
    }
}
