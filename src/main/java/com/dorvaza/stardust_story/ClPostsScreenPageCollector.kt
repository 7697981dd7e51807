/*
 * Receives the index of the last visible list item and asks loadFeed for the next page when
 * scrolling nears the end. Each emit checks the list layout and the shared hasMore and loading
 * flags, then passes the screen's state holders to loadFeed.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ClPostsScreenPageCollector(
    private val listState: LazyListState,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val context: Context,
    private val pageState: MutableIntState,
    private val sortState: MutableState<String>,
    private val postsState: MutableState<List<ClPost>>,
) : FlowCollector<Int?> {
    override suspend fun emit(last: Int?) {
        // With 20 items, an index of 17 or more starts a load. A null index never does.
        // load the next page once the last visible item is within 3 of the end
        if (last != null && last >= listState.layoutInfo.totalItemsCount - 3 &&
            hasMoreState.value && !loadingState.value
        ) {
            loadFeed(context, loadingState, hasMoreState, pageState, sortState, postsState, false)
        }
    }
}
