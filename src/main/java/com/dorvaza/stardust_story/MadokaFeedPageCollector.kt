/*
 * Receives page-trigger signals and asks madokaBattleScreenLoadFeed to fetch more posts, passing
 * along all the shared Compose state that the loader reads and updates.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class MadokaFeedPageCollector(
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val page: MutableIntState,
    private val selectedSort: MutableState<String>,
    private val selectedCategory: MutableState<String>,
    private val posts: MutableState<List<FeedPost>>,
    private val totalPosts: MutableIntState,
    private val guidePosts: MutableIntState,
    private val activePlayers: MutableIntState
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The emitted index itself is ignored. A load starts only while more pages remain and none
        // is in flight, so triggers arriving while isLoading is true are dropped.
        if (hasMore.value && !isLoading.value) {
            madokaBattleScreenLoadFeed(scope, isLoading, hasMore, context, page, selectedSort, selectedCategory, posts, totalPosts, guidePosts, activePlayers, false)
        }
    }
}
