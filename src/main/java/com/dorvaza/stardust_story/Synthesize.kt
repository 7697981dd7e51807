/*
 * Sends the three chosen ingredient keys as one synthesis request and shows the server's message.
 * On success it reloads the free count and then the bag, which refreshes the shared states passed
 * in. The loading flag is always cleared at the end.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun synthesize(
    context: Context,
    selKeys: MutableState<List<String>>,
    freeRemaining: MutableIntState,
    bagItems: MutableState<List<CdBagItem>>,
    todayDrop: MutableIntState,
    matGroups: MutableState<List<Pair<String, List<CdMat>>>>,
    bagMats: MutableState<List<Triple<String, String, Int>>>,
    synthLoading: MutableState<Boolean>
) {
    try {
        // selKeys must hold at least three entries, ordered flour, filling, flavor. With fewer,
        // the index throws and the catch reports it as a network error.
        val body = mapOf(
            "action" to "cl_dango_synthesize",
            "flour" to selKeys.value[0],
            "filling" to selKeys.value[1],
            "flavor" to selKeys.value[2]
        )
        val json = JSONObject(ApiClient.post(context, body))
        Toast.makeText(context, json.optString("message", "制作完成"), Toast.LENGTH_SHORT).show()
        if (json.optBoolean("success")) {
            loadFreeCount(context, freeRemaining)
            loadBag(context, bagItems, freeRemaining, todayDrop, matGroups, bagMats)
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally { synthLoading.value = false }
}
