/*
 * Asks the server to discard one item and shows its returned message as a toast whatever the
 * outcome, or a network error when the request fails. Only on success does it clear the selected
 * item and reload the bag.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun discardItemAndRefresh(
    context: Context,
    itemId: Int,
    selectedItem: MutableState<JSONObject?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>
) {
    try {
        val result = ApiClient.discardItem(context, itemId)
        val json = JSONObject(result)
        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        // A missing success field counts as false, so no refresh happens and the selection stays.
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
