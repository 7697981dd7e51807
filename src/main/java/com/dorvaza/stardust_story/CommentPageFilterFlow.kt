/*
 * Wraps an index flow so that each collector only receives values that pass
 * CommentPageFilterCollector's check against the current list layout.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CommentPageFilterFlow(
    private val flow: Flow<Int?>,
    private val listState: LazyListState,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(CommentPageFilterCollector(collector, listState))
    }
}
