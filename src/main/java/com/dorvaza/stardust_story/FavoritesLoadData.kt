/*
 * Fetches one page of the user's favorites into Compose state: a refresh replaces the list and
 * resets paging, otherwise the page is appended. isLoading brackets the whole request, page holds
 * the next page to request, and hasMore mirrors has_more, which defaults to false.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 在给定作用域中启动收藏加载
fun loadFavorites(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    page: MutableIntState,
    favorites: MutableState<List<JSONObject>>,
    isRefresh: Boolean
) = scope.launch { favoritesLoadData(isRefresh, context, isLoading, page, favorites, hasMore) }

/** 尝试加载数据 */
suspend fun favoritesLoadData(
    isRefresh: Boolean,
    context: Context,
    isLoading: MutableState<Boolean>,
    page: MutableIntState,
    favorites: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>
) {
    isLoading.value = true
    try {
        // Refresh always requests page 1 and then sets page to 2; for example, the next
        // non-refresh load requests page 2, appends it, and leaves page at 3.
        val targetPage = if (isRefresh) 1 else page.value
        val body = ApiClient.getMyFavorites(context, targetPage)
        val json = JSONObject(body)
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val listArray = data.optJSONArray("list")
            val newList = mutableListOf<JSONObject>()
            if (listArray != null) {
                for (i in 0 until listArray.length()) {
                    newList.add(listArray.getJSONObject(i))
                }
            }
            if (isRefresh) {
                favorites.value = newList
                page.value = 2
            } else {
                favorites.value = favorites.value + newList
                page.value++
            }
            hasMore.value = data.optBoolean("has_more", false)
        }
    } catch (e: Exception) {
        Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}
