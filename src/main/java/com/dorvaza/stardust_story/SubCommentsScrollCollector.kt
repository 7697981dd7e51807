/*
 * Pages in sub-comments of one main comment as its lazy list is scrolled to the end: a snapshot
 * flow watches the last visible item index, and reaching the final item raises the shared page and
 * calls loadSubComments with all the shared state.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

class SubCommentsScrollCollector(
    private val listState: LazyListState,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val postId: Int,
    private val sourceType: String,
    private val mainComment: Comment,
    private val totalSub: MutableIntState,
    private val subComments: MutableState<List<Comment>>
) {
    suspend operator fun invoke() {
        // Collecting never finishes on its own, so this suspends as long as the calling coroutine
        // lives; distinctUntilChanged makes resting at the end load once, e.g. 10 items with index
        // 9 visible fire a single time.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .distinctUntilChanged()
            // Only react once the last item of the list is visible
            .filter { lastInfo -> lastInfo != null && lastInfo >= listState.layoutInfo.totalItemsCount - 1 }
            .collect {
                // The page is raised before the call, so page 1 requests page 2.
                page.value += 1
                loadSubComments(
                    context,
                    postId,
                    sourceType,
                    mainComment.id,
                    page,
                    hasMore,
                    isLoading,
                    totalSub,
                    subComments
                )
            }
    }
}
