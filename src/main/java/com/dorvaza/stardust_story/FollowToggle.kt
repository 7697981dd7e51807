/*
 * Toggles following the given user by id and shows the server's message whether or not it
 * succeeded; only a reported success reloads the follow list for the tab that is current at that
 * moment.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun followToggle(
    context: Context,
    user: FollowUser,
    currentTab: MutableState<String>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    friends: MutableState<List<FollowUser>>,
    currentCount: MutableIntState,
    limitCount: MutableIntState
) {
    val body = ApiClient.toggleFollow(context, user.id)
    // The body must parse as JSON; a parse error is not caught here and propagates to the caller.
    val json = JSONObject(body)

    if (json.optBoolean("success")) {
        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        loadFollows(scope, isLoading, context, friends, currentCount, limitCount, currentTab.value)
    } else {
        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
    }
}
