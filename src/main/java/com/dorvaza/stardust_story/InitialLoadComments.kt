/*
 * Starts a note's comment list by loading page 1 with true as the final argument, whereas
 * scroll-triggered loads from DetailCommentCollector pass false for later pages.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun initialLoadComments(
    context: Context,
    note: SnNote,
    cmtLoading: MutableState<Boolean>,
    cmtHasMore: MutableState<Boolean>,
    msgs: MutableState<List<SnMsg>>,
    subCounts: MutableState<Map<Int, Int>>,
    cmtTotal: MutableIntState,
    cmtPage: MutableIntState
) {
    snDetailLoadComments(context, note, cmtLoading, cmtHasMore, msgs, subCounts, cmtTotal, cmtPage, 1, true)
}
