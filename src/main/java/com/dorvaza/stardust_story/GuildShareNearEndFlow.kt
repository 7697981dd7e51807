/*
 * Wraps an upstream index flow so that every collection is filtered through
 * GuildShareNearEndCollector, and only near-end indices reach the collector.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuildShareNearEndFlow(
    private val upstream: Flow<Int?>,
    private val listState: LazyListState
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(GuildShareNearEndCollector(collector, listState))
    }
}
