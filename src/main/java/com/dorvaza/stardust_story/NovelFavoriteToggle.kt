/*
 * Follows the same flow as the item toggle but for a novel: it toggles the novel's favorite state
 * through ApiClient, and on reported success shows the removal toast and reloads favorites with
 * isRefresh set.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 取消收藏小说 */
suspend fun novelFavoriteToggle(
    context: Context,
    id: Int,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    favorites: MutableState<List<JSONObject>>
) {
    // The body must parse as JSON; JSONObject throws otherwise, and nothing here catches it, so
    // the error reaches the caller.
    val body = ApiClient.toggleNovelFavorite(context, id)
    val json = JSONObject(body)
    if (json.optBoolean("success")) {
        Toast.makeText(context, "已取消收藏", Toast.LENGTH_SHORT).show()
        loadFavorites(scope, isLoading, hasMore, context, page, favorites, isRefresh = true)
    }
}

/*
 * Asks the server to flip a novel's favorite state, then copies the returned state into
 * isCollected and shows a toast.
 */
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
