/*
 * Fetches one tab's friend list, turns its JSON into FollowUser entries, and writes the list and
 * its current and limit counts into Compose state passed in by the caller. Failures show a toast,
 * and the loading flag is cleared on every path.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun loadFriends(
    context: Context,
    tab: String,
    friendsState: MutableState<List<FollowUser>>,
    currentCountState: MutableIntState,
    limitCountState: MutableIntState,
    isLoadingState: MutableState<Boolean>
) {
    try {
        val res = ApiClient.getFriendList(context, tab)
        val json = JSONObject(res)

        // Only a true "success" field updates the state; otherwise the server message is shown and
        // the previous list stays.
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val listArr = data.optJSONArray("friends")
            val list = mutableListOf<FollowUser>()

            // A missing "friends" array still replaces the old list, with an empty one.
            listArr?.let {
                for (i in 0 until it.length()) {
                    val obj = it.getJSONObject(i)
                    // A missing "id" makes getInt throw, which aborts the whole load into the
                    // network-error toast; an avatar of "null" or "" becomes null.
                    list.add(FollowUser(obj.getInt("id"),
                        obj.optString("nickname", "星尘旅人"),
                        obj.optString("avatar", "")
                            .takeUnless { url -> url == "null" || url.isEmpty() },
                        obj.optBoolean("is_mutual", false)))
                }
            }
            friendsState.value = list
            currentCountState.intValue = data.optInt("current_count", 0)
            // Missing counts fall back to 0 and 50.
            limitCountState.intValue = data.optInt("limit", 50)
        } else {
            Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success, a failure message or an exception, so loading never stays on.
        isLoadingState.value = false
    }
}
