/*
 * Starts a bag reload on the given scope (bagContentLoadData) and returns at once.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun loadBagData(scope: CoroutineScope, context: Context, isLoading: MutableState<Boolean>, items: MutableState<List<JSONObject>>) {
    scope.launch { bagContentLoadData(context, isLoading, items) }
}
