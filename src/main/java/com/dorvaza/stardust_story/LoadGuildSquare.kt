/*
 * Fetches the guild square list for the current search keyword into the caller's list state,
 * raising the loading flag around the request. Used by GuildSquareScreen on every query change and
 * by JoinGuildAction and CreateGuildButton after a successful join or create.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun loadGuildSquare(
    scope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    query: MutableState<String>,
    guilds: MutableState<List<JSONObject>>
) {
        // Uses the screen's own scope rather than the effect's scope, so the same function can
        // also be called from click handlers in both dialogs.
        scope.launch {
            isLoading.value = true
            try {
                val keyword = query.value
                val payload = mapOf("action" to "guild_square_list", "keyword" to keyword)
                val resStr = ApiClient.post(context, payload)
                val res = JSONObject(resStr)
                // The list is replaced only when success is true and the search text is still the
                // keyword sent, so a late reply to an earlier keyword is dropped. A response without
                // success, or any exception, leaves the previous list on screen, and finally still
                // clears the loading flag.
                if (res.optBoolean("success") && keyword == query.value) {
                    val data = res.getJSONObject("data")
                    val arr = data.optJSONArray("guilds")
                    val list = mutableListOf<JSONObject>()
                    if (arr != null) {
                        // A missing guilds array yields an empty list, which shows the no-results
                        // message.
                        for (i in 0 until arr.length()) { list.add(arr.getJSONObject(i)) }
                    }
                    guilds.value = list
                }
            } catch (e: Exception) {
            } finally {
                isLoading.value = false
            }
        }
}
