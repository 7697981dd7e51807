/*
 * Asks the server to use one bag item and shows its reply message, or a network error, as a toast.
 * Only on success does it clear the selected item and reload the bag.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun useItemAndRefresh(
    context: Context,
    itemId: Int,
    selectedItem: MutableState<JSONObject?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>
) {
    try {
        val result = ApiClient.useItem(context, itemId)
        val json = JSONObject(result)
        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        // optBoolean reads a missing success field as false. On failure the selection and the bag list
        // stay as they were.
        if (json.optBoolean("success")) {
            selectedItem.value = null
            loadBagData(scope, context, isLoading, items)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed request or a reply that is not JSON: the bag stays as it was
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
