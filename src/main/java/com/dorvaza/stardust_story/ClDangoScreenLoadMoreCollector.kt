/*
 * Collects a stream of at-bottom flags. Each time the list reports reaching the bottom, it asks
 * loadPosts for the next page, passing along the screen's shared state holders.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ClDangoScreenLoadMoreCollector(
    private val hasMore: MutableState<Boolean>,
    private val loadingPosts: MutableState<Boolean>,
    private val page: MutableIntState,
    private val context: Context,
    private val currentChar: MutableState<String>,
    private val currentFilter: MutableState<String>,
    private val posts: MutableState<List<CdPost>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(isAtBottom: Boolean) {
        // The request is skipped while a load is flagged as running or while no more pages are
        // flagged.
        if (isAtBottom && hasMore.value && !loadingPosts.value) {
            loadPosts(context, loadingPosts, hasMore, currentChar, currentFilter, posts, page, page.intValue + 1, false)
        }
    }
}
