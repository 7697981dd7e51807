/*
 * Each collection wraps the caller's collector in a new ScrollEndFilterCollector that reads the
 * same listState.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScrollEndFilterFlow(
    private val upstream: Flow<Int?>,
    private val listState: LazyListState,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(ScrollEndFilterCollector(collector, listState))
    }
}
