/*
 * Loads one page of CLANNAD memories filtered by season and theme (an empty filter means all)
 * through cl_memory_list; reset replaces the list, otherwise the page is appended.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadMemories(
    context: Context,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    season: MutableState<String>,
    theme: MutableState<String>,
    memories: MutableState<List<CmItem>>,
    page: MutableIntState,
    pageNum: Int,
    reset: Boolean
) {
    // Returning before any state changes drops a second call while a page is still loading, so two
    // quick triggers cannot fetch and append the same page twice.
    if (loading.value) return
    loading.value = true
    try {
        // Season and theme are sent exactly as held, so an empty value asks for every season or
        // theme, and the page number goes as a string.
        val json = JSONObject(ApiClient.post(context, mapOf(
            "action" to "cl_memory_list", "season" to season.value,
            "theme" to theme.value, "page" to pageNum.toString()
        )))
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val arr = data.optJSONArray("memories")
            // A missing memories array gives an empty range, so arr!! inside the lambda is only
            // reached when arr is non-null.
            val loaded = (0 until (arr?.length() ?: 0)).map { i ->
                val o = arr!!.getJSONObject(i)
                CmItem(
                    o.getInt("id"), o.optString("season"), o.optString("theme"), o.optString("title"), o.optString("content"),
                    o.optString("author", "旅人"), o.optString("avatar"), o.optInt("likes"), o.optInt("messages"), o.optString("time"),
                    o.optBoolean("is_mine"), o.optBoolean("is_liked"), o.optInt("user_id")
                )
            }
            // On reset the loaded page replaces the list; otherwise it is appended as received,
            // with no check for ids already shown.
            memories.value = if (reset) loaded else memories.value + loaded
            // The page number and hasMore change only on success, so after a failure they still
            // describe the last page that did load.
            page.intValue = pageNum
            hasMore.value = data.optBoolean("has_more", false)
        }
    } catch (_: Exception) {
        // Besides network errors, a reply without data or a memory without an integer id throws
        // here, and the whole page is dropped.
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        loading.value = false
    }
}
