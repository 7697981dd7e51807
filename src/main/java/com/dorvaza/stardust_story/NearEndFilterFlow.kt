/*
 * Wraps an index flow so collectors receive only near-end indices, by routing the source through a
 * NearEndFilterCollector.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NearEndFilterFlow(
    private val source: Flow<Int?>,
    private val listState: LazyListState
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // Each collect builds a fresh filter, so the item count is read at each emission.
        source.collect(
            NearEndFilterCollector(collector, listState)
        )
    }
}
