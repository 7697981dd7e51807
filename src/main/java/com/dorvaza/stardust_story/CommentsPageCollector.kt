/*
 * Receives last-visible-index values and triggers the next comments page through fetchCommentsPage
 * with its final flag set to false.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class CommentsPageCollector(
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val page: MutableIntState,
    private val comments: MutableState<List<JSONObject>>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The emitted index itself is ignored. A fetch starts only when more pages remain and no
        // load is in flight, which stops repeated scroll events from sending duplicate requests.
        if (!hasMore.value || isLoading.value) {
            return
        }
        fetchCommentsPage(scope, isLoading, hasMore, context, page, comments, false)
    }
}
