/*
 * Passes an index downstream only when it is non-null and lies within three positions of the
 * list's end, judged by the live item count.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 包装器：过滤掉不满足近尾端条件的 index。
 */
internal class NearEndFilterCollector(
    private val downstream: FlowCollector<Int?>,
    private val listState: LazyListState
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // With 20 items, indices 17 and above pass and 16 is dropped.
        if (value != null && value >= listState.layoutInfo.totalItemsCount - 3) {
            downstream.emit(value)
        }
    }
}
