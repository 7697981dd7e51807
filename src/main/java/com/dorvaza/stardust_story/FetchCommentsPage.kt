/*
 * Fetches one page of my comments into Compose state, like favoritesLoadData: a refresh asks for
 * page 1, replaces the list and sets the next page to 2; otherwise the page is appended and the
 * page advances. hasMore mirrors has_more (default false); isLoading brackets the request.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun fetchCommentsPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    page: MutableIntState,
    comments: MutableState<List<JSONObject>>,
    isRefresh: Boolean
) = scope.launch {
    isLoading.value = true
    try {
        val json = JSONObject(ApiClient.getMyComments(context, if (isRefresh) 1 else page.intValue))
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val list = data.optJSONArray("list")
            val newList = List(list?.length() ?: 0) { list!!.getJSONObject(it) }
            comments.value = if (isRefresh) newList else comments.value + newList
            page.intValue = if (isRefresh) 2 else page.intValue + 1
            hasMore.value = data.optBoolean("has_more", false)
        }
    } catch (e: Exception) {
        Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}
