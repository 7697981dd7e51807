/*
 * Reloads the block list by passing every argument unchanged to loadBlocks.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 刷新拉黑列表
 */
internal fun blocksContentRefresh(
    scope: CoroutineScope,
    context: Context,
    onCountChanged: (Int) -> Unit,
    isLoading: MutableState<Boolean>,
    blocksList: MutableState<List<JSONObject>>
) {
    loadBlocks(scope, context, onCountChanged, isLoading, blocksList)
}
