/*
 * Loads the next page of comments for shareId whenever an index is emitted, ignoring the index's
 * value. mainPage is incremented first, so loadComments receives the new page: page 1 becomes a
 * request for page 2.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class GuildShareCommentsLoadMoreCollector(
    private val mainHasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val mainPage: MutableState<Int>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val shareId: Int,
    private val totalComments: MutableIntState,
    private val comments: MutableState<List<GuildComment>>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // No request starts when the last page has been reached or while isLoading is true.
        if (mainHasMore.value && !isLoading.value) {
            mainPage.value++
            loadComments(scope, context, shareId, isLoading, totalComments, mainHasMore, comments, mainPage.value)
        }
    }
}
