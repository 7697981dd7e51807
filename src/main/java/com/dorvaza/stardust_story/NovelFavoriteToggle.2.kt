/*
 * Asks the server to flip a novel's favorite state, then copies the returned state into
 * isCollected and shows a toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun toggleNovelCollection(context: Context, novelId: Int, isCollected: MutableState<Boolean>) {
    val raw = ApiClient.toggleNovelFavorite(context, novelId)
    val json = JSONObject(raw)
    // If success is false or absent, neither the state nor the toast changes; a body that is not
    // JSON makes JSONObject throw.
    if (json.optBoolean("success")) {
        // The server's is_favorite value is used, not a local negation of the current value.
        isCollected.value = json.getJSONObject("data").optBoolean("is_favorite")
        Toast.makeText(context, if (isCollected.value) "已加入书架" else "已取消收藏", Toast.LENGTH_SHORT).show()
    }
}
