/*
 * Wraps a position flow so that each collector only receives positions near the end of the list,
 * by routing the source through ScrollNearEndCollector.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScrollNearEndFlow(
    private val source: Flow<Int?>,
    private val listState: LazyListState
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect(ScrollNearEndCollector(collector, listState))
    }
}
