/*
 * Loads one tab of the announcement centre: asks the server for the announcements of that type and
 * stores them as JSON objects; the loading flag is on while the request runs.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun loadAnnouncements(
    scope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    context: Context,
    announcementsState: MutableState<List<JSONObject>>,
    currentTab: String
) {
    scope.launch {
        isLoadingState.value = true
        try {
            val json = JSONObject(ApiClient.getAnnouncements(context, currentTab))
            if (json.optBoolean("success")) {
                val array = json.getJSONArray("data")
                announcementsState.value = (0 until array.length()).map { array.getJSONObject(it) }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
        }
        isLoadingState.value = false
    }
}
