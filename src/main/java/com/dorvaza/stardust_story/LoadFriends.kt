/*
 * Fetches the "following" list from the server and copies each entry of data.friends into the
 * friends state. It then clears the loading flag whatever the outcome.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadFriends(
    context: Context,
    friends: MutableState<List<JSONObject>>,
    isLoadingFriends: MutableState<Boolean>
) {
    try {
        val result = ApiClient.getFriendList(context, "following")
        val json = JSONObject(result)

        if (json.optBoolean("success")) {
            // getJSONObject throws if data is missing, and the catch below absorbs that.
            val data = json.getJSONObject("data")
            val friendsData = data.optJSONArray("friends")
            val friendsList = mutableListOf<JSONObject>()

            // A successful reply with no friends array still sets friends to an empty list.
            if (friendsData != null) {
                for (i in 0 until friendsData.length()) {
                    friendsList.add(friendsData.getJSONObject(i))
                }
            }
            friends.value = friendsList
        }
    } catch (_: Exception) {
    }
    // This runs after success, failure and any caught exception, so loading always ends even when
    // friends keeps its old value.
    isLoadingFriends.value = false
}
