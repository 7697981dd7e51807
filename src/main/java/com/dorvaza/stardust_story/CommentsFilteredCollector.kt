/*
 * Wraps a downstream collector and forwards only those indices that fall near the end of the list.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class CommentsFilteredCollector(
    private val downstream: FlowCollector<Int?>,
    private val listState: LazyListState,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // 仅在最后可见项接近列表末尾时向下游发射
        if (value != null && value >= listState.layoutInfo.totalItemsCount - 3) {
            downstream.emit(value)
        }
    }
}
