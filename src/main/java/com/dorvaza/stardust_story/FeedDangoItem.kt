/*
 * Sends a feed request for one bag item to the current character and shows the server's message in
 * a toast. On success it reloads the bag, materials and characters before bumping the star refresh
 * key. The caller's feeding flag is cleared at the end, whatever the outcome.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun feedDangoItem(context: Context, item: CdBagItem, currentChar: MutableState<String>, bagItems: MutableState<List<CdBagItem>>, freeRemaining: MutableIntState, todayDrop: MutableIntState, matGroups: MutableState<List<Pair<String, List<CdMat>>>>, bagMats: MutableState<List<Triple<String, String, Int>>>, selKeys: MutableState<List<String>>, chars: MutableState<List<CdChar>>, starRefreshKey: MutableIntState, feeding: MutableState<Boolean>) {
    try {
        val raw = ApiClient.post(context, mapOf("action" to "cl_dango_feed", "char_id" to currentChar.value, "item_id" to item.id.toString()))
        val json = JSONObject(raw)
        // Falls back to a default text only when the reply lacks a message, so a refusal still
        // shows the server's own wording, and one without it is not shown as a success.
        Toast.makeText(context, json.optString("message", if (json.optBoolean("success")) "投喂成功" else "投喂失败"), Toast.LENGTH_SHORT).show()
        // On success, refresh bag, materials and characters, then bump the star refresh key
        if (json.optBoolean("success")) { loadBag(context, bagItems, freeRemaining, todayDrop, matGroups, bagMats); loadMaterials(context, matGroups, selKeys); loadChars(context, chars, currentChar); starRefreshKey.intValue = starRefreshKey.intValue + 1 }
    } catch (e: Exception) { Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show() } finally {
        // Being in finally, this resets feeding after success, a refused feed, or a network or
        // JSON parse exception alike.
        feeding.value = false
    }
}
