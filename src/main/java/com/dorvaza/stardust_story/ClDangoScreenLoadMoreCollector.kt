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
    private val hasMoreDelegate: MutableState<Boolean>,
    private val loadingPostsDelegate: MutableState<Boolean>,
    private val pageDelegate: MutableIntState,
    private val context: Context,
    private val currentCharDelegate: MutableState<String>,
    private val currentFilterDelegate: MutableState<String>,
    private val postsDelegate: MutableState<List<CdPost>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(isAtBottom: Boolean) {
        // The request is skipped while a load is flagged as running or while no more pages are
        // flagged.
        if (isAtBottom && hasMoreDelegate.value && !loadingPostsDelegate.value) {
            loadPosts(context, loadingPostsDelegate, hasMoreDelegate, currentCharDelegate, currentFilterDelegate, postsDelegate, pageDelegate, pageDelegate.intValue + 1, false)
        }
    }
}
