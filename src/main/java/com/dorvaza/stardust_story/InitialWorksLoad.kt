/*
 * Starts the first works load by calling loadWorks with the shared Compose states, passing true as
 * the final flag where the scroll path passes false.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun initialWorksLoad(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    page: MutableIntState,
    worksList: MutableState<List<JSONObject>>,
) {
    loadWorks(scope, isLoading, hasMore, context, page, worksList, true)
}
