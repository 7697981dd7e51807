/*
 * Takes the last visible item index from a flow and asks loadFeed for the next page when the user
 * nears the end. The hasMore and loading states block a request when no more pages remain or one
 * is already running. The shared page, sort and posts states go to loadFeed with reset set to
 * false.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the list is scrolled to within three items of its end.
internal class YumemiFeedLoadMoreCollector(
    private val listState: LazyListState,
    private val hasMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val page: MutableIntState,
    private val sort: MutableState<String>,
    private val posts: MutableState<List<YumemiPost>>,
) : FlowCollector<Int?> {
    override suspend fun emit(lastVisibleItemIndex: Int?) {
        // Null means no item index was reported; with 20 items, an index of 17 or more passes this
        // check.
        if (lastVisibleItemIndex != null &&
            lastVisibleItemIndex >= listState.layoutInfo.totalItemsCount - 3 &&
            hasMore.value &&
            !loading.value
        ) {
            loadFeed(
                context = context,
                loading = loading,
                hasMore = hasMore,
                page = page,
                sort = sort,
                posts = posts,
                reset = false,
            )
        }
    }
}
