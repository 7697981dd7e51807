/*
 * Fills a club share's detail sheet: loads the first page of comments, then pages further as the
 * list scrolls near its end (observeGuildShareComments). Suspends until the sheet leaves.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun guildShareDetailLoad(
    listState: LazyListState,
    mainHasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    mainPage: MutableState<Int>,
    scope: CoroutineScope,
    context: Context,
    shareId: Int,
    totalComments: MutableIntState,
    comments: MutableState<List<GuildComment>>
) {
    mainPage.value = 1
    loadComments(scope, context, shareId, isLoading, totalComments, mainHasMore, comments, 1)
    observeGuildShareComments(scope, listState, mainHasMore, isLoading, mainPage, context, shareId, totalComments, comments)
}
