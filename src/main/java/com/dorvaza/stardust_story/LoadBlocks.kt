/*
 * Starts a block-list load on the given scope (blocksContentLoadData) and returns at once.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun loadBlocks(
    scope: CoroutineScope,
    context: Context,
    onCountChanged: (Int) -> Unit,
    isLoading: MutableState<Boolean>,
    blocksList: MutableState<List<JSONObject>>
) {
    scope.launch { blocksContentLoadData(context, onCountChanged, isLoading, blocksList) }
}
