/*
 * A Flow that, on each collection, collects the upstream index flow through a
 * CommentsFilteredCollector. The near-end filter therefore runs per collection, and accepted
 * values go straight to the caller's collector.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CommentsFilteredFlow(
    private val upstream: Flow<Int?>,
    private val listState: LazyListState,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(CommentsFilteredCollector(collector, listState))
    }
}
