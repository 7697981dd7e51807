/*
 * Requests the next comment page each time an index arrives, but only while more comments remain
 * and no load is already running. The Compose states it shares with loadComments carry the paging
 * flags.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCommentsCollector(
    private val hasMoreComments: MutableState<Boolean>,
    private val loadingComments: MutableState<Boolean>,
    private val commentPage: MutableState<Int>,
    private val context: Context,
    private val workId: String,
    private val comments: MutableState<List<DjComment>>,
    private val commentCount: MutableState<Int>,
) : FlowCollector<kotlin.Int?> {
    override suspend fun emit(value: kotlin.Int?) {
        // The emitted index itself is ignored. With page 2 loaded, this asks for page 3.
        if (hasMoreComments.value && !loadingComments.value) {
            loadComments(
                context,
                workId,
                loadingComments,
                hasMoreComments,
                comments,
                commentPage,
                commentCount,
                commentPage.value + 1,
                false,
            )
        }
    }
}
