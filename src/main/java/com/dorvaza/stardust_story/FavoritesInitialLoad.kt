/*
 * Starts the favorites list from scratch by handing the shared loading, paging and list states
 * unchanged to loadFavorites with isRefresh set.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun favoritesInitialLoad(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    page: MutableIntState,
    favorites: MutableState<List<JSONObject>>
) {
    // 初始加载
    loadFavorites(scope, isLoading, hasMore, context, page, favorites, isRefresh = true)
}
