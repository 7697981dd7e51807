/*
 * Click handler that follows a recommended user. It first removes that user from recommendsState
 * by id and shows a confirmation, then sends the follow request in the background.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class FollowUserAction(
    private val context: Context,
    private val user: RecommendUser,
    private val scope: CoroutineScope,
    private val recommendsState: MutableState<List<RecommendUser>>
) : Function0<Unit> {
    override fun invoke() {
        // Every entry with a matching id is removed, so any duplicates go too.
        recommendsState.value = recommendsState.value.filter { it.id != user.id }
        Toast.makeText(context, "已关注 ${user.nickname}", Toast.LENGTH_SHORT).show()
        scope.launch {
            try {
                val res = ApiClient.toggleFollow(context, user.id)
                val json = JSONObject(res)
                // The removal stays in place even when the server refuses or the call throws; only
                // a toast reports the outcome.
                if (!json.optBoolean("success")) {
                    Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
