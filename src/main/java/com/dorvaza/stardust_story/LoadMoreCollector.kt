/*
 * Reacts to emitted scroll positions by requesting the next page of sub-comments for one main
 * comment. On each emission it checks the shared hasMore and isLoading flags, advances the shared
 * page counter, then calls loadSubComments, which receives the same states it needs to update the
 * sub-comment list, the total count and the loading flags.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val postId: Int,
    private val sourceType: String,
    private val mainComment: Comment,
    private val totalSub: MutableIntState,
    private val subComments: MutableState<List<Comment>>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Skips the emission when no pages remain or a load is already running, so repeated scroll
        // events do not start overlapping loads.
        if (hasMore.value && !isLoading.value) {
            // The page is raised before the call, so loadSubComments receives the new page number.
            page.value = page.value + 1
            loadSubComments(
                scope = scope,
                hasMore = hasMore,
                isLoading = isLoading,
                context = context,
                postId = postId,
                sourceType = sourceType,
                mainComment = mainComment,
                totalSub = totalSub,
                subComments = subComments,
                pageValue = page.value,
                replace = false
            )
        }
    }
}
