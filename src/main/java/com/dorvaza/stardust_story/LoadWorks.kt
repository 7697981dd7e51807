/*
 * Fetches one page of the user's works through ApiClient.getMyWorks, parses the JSON reply, and
 * writes the results into Compose state holders owned by the caller. A refresh always asks for
 * page 1, replaces the whole list and sets the next page to 2. A load-more appends only unseen
 * items, then advances the page. isLoading stays true for the whole call and is reset in finally,
 * while any exception shows a short toast instead of propagating.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 在给定作用域中启动作品加载
fun loadWorks(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    page: MutableIntState,
    worksList: MutableState<List<JSONObject>>,
    isRefresh: Boolean
) = scope.launch { loadWorks(isRefresh, context, isLoading, page, worksList, hasMore) }

/**
 * 加载作品数据函数
 */
private suspend fun loadWorks(
    isRefresh: Boolean,
    context: Context,
    isLoading: MutableState<Boolean>,
    page: MutableIntState,
    worksList: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>
) {
    isLoading.value = true
    try {
        // 刷新时使用第 1 页，加载更多时使用当前页码
        val targetPage = if (isRefresh) 1 else page.intValue
        val result = ApiClient.getMyWorks(context, targetPage)
        val json = JSONObject(result)
        // When success is false or missing, the list, page and hasMore all stay unchanged.
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val listJson = data.optJSONArray("list")
            val newList = mutableListOf<JSONObject>()
            listJson?.let { array ->
                for (i in 0 until array.length()) {
                    newList.add(array.getJSONObject(i))
                }
            }
            
            // 刷新时替换整个列表，加载更多时追加
            if (isRefresh) {
                worksList.value = newList
                page.intValue = 2
            } else {
                // 加载更多时去重：只添加ID不存在的数据
                val existingIds = worksList.value.map { existing -> existing.optString("source_type") + "_" + existing.optInt("id") }.toSet()
                val uniqueNewItems = newList.filter { item ->
                    val key = item.optString("source_type") + "_" + item.optInt("id")
                    !existingIds.contains(key)
                }
                worksList.value = worksList.value + uniqueNewItems
                page.intValue++
            }
            
            // A missing has_more field counts as no more pages.
            hasMore.value = data.optBoolean("has_more", false)
        }
    } catch (e: Exception) {
        Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}
