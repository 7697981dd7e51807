/*
 * Watches the list's last visible index and starts the next page once it nears the end, chaining
 * snapshotFlow, distinctUntilChanged, ScrollEndFilterFlow and WorksLoadMoreCollector.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONObject

suspend fun scrollLoadWatcher(
    listState: LazyListState,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    page: MutableIntState,
    worksList: MutableState<List<JSONObject>>,
) {
    // Relayouts that keep the same last index do not emit again, and null (nothing visible) is
    // dropped by the filter.
    val lastVisibleItem = ScrollEndFilterFlow(
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .distinctUntilChanged(),
        listState,
    )

    // Suspends while the calling coroutine is active, because snapshotFlow never completes on its
    // own.
    lastVisibleItem.collect(
        WorksLoadMoreCollector(hasMore, isLoading, scope, context, page, worksList),
    )
}
