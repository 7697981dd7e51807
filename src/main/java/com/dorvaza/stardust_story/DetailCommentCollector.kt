/*
 * Receives (lastVisible, total) pairs and requests the next comment page when the position nears
 * the end. It shares its state objects with loadComments, so cmtHasMore and cmtLoading stop
 * duplicate requests.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class DetailCommentCollector(
    private val cmtHasMore: MutableState<Boolean>,
    private val cmtLoading: MutableState<Boolean>,
    private val cmtPage: MutableIntState,
    private val context: Context,
    private val note: SnNote,
    private val msgs: MutableState<List<SnMsg>>,
    private val subCounts: MutableState<Map<Int, Int>>,
    private val cmtTotal: MutableIntState
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val lastVisible = value.first
        val total = value.second
        // Load the next page once within 400 of the end
        val shouldLoadMore = total > 0 && lastVisible >= total - 400 && cmtHasMore.value && !cmtLoading.value
        if (shouldLoadMore) {
            // For example, with total 1000 and lastVisible 600, the check passes since 600 >= 1000
            // - 400. If cmtPage is 2, page 3 is requested.
            val nextPage = cmtPage.intValue + 1
            snDetailLoadComments(context, note, cmtLoading, cmtHasMore, msgs, subCounts, cmtTotal, cmtPage, nextPage, false)
        }
    }
}
