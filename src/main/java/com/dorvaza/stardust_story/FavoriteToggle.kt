/*
 * Toggles the favorite state of one item by id; only when the server reports success does it show
 * a removal toast and reload the favorites list with isRefresh set.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun favoriteToggle(
    context: Context,
    id: Int,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    favorites: MutableState<List<JSONObject>>
) {
    val body = ApiClient.toggleFavorite(context, id)
    val json = JSONObject(body)
    // A missing success field reads as false, so a failed toggle ends here with no toast and no
    // reload.
    if (json.optBoolean("success")) {
        Toast.makeText(context, "已取消收藏", Toast.LENGTH_SHORT).show()
        loadFavorites(scope, isLoading, hasMore, context, page, favorites, isRefresh = true)
    }
}
