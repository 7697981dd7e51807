/*
 * Wraps an upstream Flow of last-visible indexes so that each collector receives only near-end
 * values, checked by MadokaFeedFilterCollector against the given list state.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MadokaFeedFilterFlow(
    private val upstream: Flow<Int?>,
    private val listState: LazyListState
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(MadokaFeedFilterCollector(collector, listState))
    }
}
