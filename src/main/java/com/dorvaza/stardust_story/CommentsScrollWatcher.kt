/*
 * Ties the comment list's scroll position to paging. A snapshotFlow of the last visible item
 * index, deduplicated, is filtered to near-end values by CommentsFilteredFlow and fed to
 * CommentsPageCollector, which loads the next page. watch suspends for as long as it collects, so
 * it needs a long-lived coroutine such as a LaunchedEffect.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONObject

internal class CommentsScrollWatcher(
    private val listState: LazyListState,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val page: MutableIntState,
    private val comments: MutableState<List<JSONObject>>,
) {
    suspend fun watch() {
        // 监听最后一个可见项的索引
        val baseFlow = snapshotFlow {
            // Re-read whenever the list layout changes. With distinctUntilChanged, a fetch is
            // considered only when this index actually moves, not on every layout pass.
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        }.distinctUntilChanged()

        // The filter reads the current total item count at each emission, so newly appended
        // comments push the threshold further out.
        CommentsFilteredFlow(baseFlow, listState)
            .collect(
                CommentsPageCollector(
                    hasMore = hasMore,
                    isLoading = isLoading,
                    scope = scope,
                    context = context,
                    page = page,
                    comments = comments,
                ),
            )
    }
}
