/*
 * Turns each emitted list position into a request for the next feed page via loadFeed; the value
 * itself is ignored, and the shared hasMore and isLoading states decide whether to load.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the list has scrolled near its end.
internal class AllPostsLoadCollector(
    private val hasMore: MutableState<Boolean>, private val isLoading: MutableState<Boolean>, private val scope: kotlinx.coroutines.CoroutineScope, private val context: android.content.Context,
    private val page: MutableIntState, private val currentSort: MutableState<String>,
    private val posts: MutableState<List<FeedPost>>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // While isLoading is true, emissions are dropped, not queued.
        if (hasMore.value && !isLoading.value) {
            loadFeed(scope, isLoading, hasMore, context, page, currentSort, posts, false)
        }
    }
}
