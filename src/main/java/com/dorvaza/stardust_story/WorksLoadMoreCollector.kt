/*
 * Turns scroll-end events into the next works load, handing the same Compose states to loadWorks
 * so that page, list and flags update in place.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class WorksLoadMoreCollector(
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val page: MutableIntState,
    private val worksList: MutableState<List<JSONObject>>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The emitted index is ignored, and the event is dropped while a load is running or no
        // more pages exist, so scroll events cannot start overlapping loads.
        if (hasMore.value && !isLoading.value) {
            loadWorks(scope, isLoading, hasMore, context, page, worksList, false)
        }
    }
}
