/*
 * Loads further comment pages as the list scrolls near its end. snapshotFlow emits the last
 * visible index each time the layout changes, and distinctUntilChanged drops repeats.
 * GuildShareNearEndFlow keeps only the last two positions, and the load-more collector then
 * fetches the page. The call suspends until its coroutine is cancelled.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun observeGuildShareComments(
    scope: CoroutineScope,
    listState: LazyListState,
    mainHasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    mainPage: MutableState<Int>,
    context: Context,
    shareId: Int,
    totalComments: MutableIntState,
    comments: MutableState<List<GuildComment>>
) {
    GuildShareNearEndFlow(
        upstream = snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.distinctUntilChanged(),
        listState = listState
    ).collect(
        GuildShareCommentsLoadMoreCollector(
            mainHasMore = mainHasMore,
            isLoading = isLoading,
            mainPage = mainPage,
            scope = scope,
            context = context,
            shareId = shareId,
            totalComments = totalComments,
            comments = comments
        )
    )
}
