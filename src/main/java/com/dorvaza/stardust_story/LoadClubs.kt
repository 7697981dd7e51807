/*
 * Fetches the user's guilds, publishes them as a list of JSON objects and raises a loading flag
 * around the request.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun loadClubs(
    context: Context,
    isLoading: MutableState<Boolean>,
    guilds: MutableState<List<JSONObject>>
) {
    isLoading.value = true
    try {
        val resStr = ApiClient.getMyGuilds(context)
        val json = JSONObject(resStr)
        // When success is false, the previous guild list is kept.
        if (json.optBoolean("success")) {
            val guildsArr = json.getJSONObject("data").optJSONArray("guilds")
            val list = mutableListOf<JSONObject>()
            // A missing guilds array yields an empty list that replaces any earlier value.
            if (guildsArr != null) {
                for (i in 0 until guildsArr.length()) {
                    list.add(guildsArr.getJSONObject(i))
                }
            }
            guilds.value = list
        }
    } catch (e: Exception) {
        Toast.makeText(context, "获取社团信息失败", Toast.LENGTH_SHORT).show()
    } finally {
        // The loading flag is cleared on success, failure and cancellation alike.
        isLoading.value = false
    }
}
