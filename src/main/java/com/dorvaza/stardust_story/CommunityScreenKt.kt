/*
 * Keeps the community screen's feed state in Compose state holders and fills it one page at a time
 * from the server. loadFeed reads the selected community and topic, calls
 * ApiClient.getCommunityFeed inside a coroutine on the caller's scope, parses the JSON reply into
 * CommunityPost objects and writes the results back into shared holders for posts, page, hasMore
 * and isLoading. Those holders are the only link between calls: page holds the next page to ask
 * for, and isLoading keeps a second load from starting while one is in flight.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * This accessor and the ones below only unwrap or set a single holder's value or intValue, with no
 * other logic.
 */
private fun readSelectedCommunity(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun readSelectedTopic(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun readStringList(state: androidx.compose.runtime.MutableState<List<String>>) = state.value

private fun readPosts(state: androidx.compose.runtime.MutableState<List<CommunityPost>>) = state.value

private fun readIsLoading(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeIsLoading(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPage(state: androidx.compose.runtime.MutableIntState) = state.intValue

private fun readHasMore(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeHasMore(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNullableInt(state: androidx.compose.runtime.MutableState<Int?>) = state.value

private fun readEntry(state: androidx.compose.runtime.MutableState<CommunityEntry>) = state.value

private fun readStringMap(state: androidx.compose.runtime.MutableState<Map<String, String>>) = state.value

private fun readFlagFirst(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeFlagFirst(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagSecond(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeFlagSecond(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Loads one page of the community feed; a refresh restarts at page 1 and replaces the list,
// otherwise new posts not already shown are appended.
private fun loadFeed(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: android.content.Context,
    page: MutableIntState,
    selectedCommunity: MutableState<String>,
    selectedTopic: MutableState<String>,
    posts: MutableState<List<CommunityPost>>,
    isRefresh: Boolean
) {
    // Refresh is blocked only by a running load; load-more also stops once the server has reported
    // no further pages, so with hasMore false a refresh still runs.
    if (isLoading.value || (!isRefresh && !hasMore.value)) return

    scope.launch {
        isLoading.value = true
        try {
            // A refresh ignores the stored page and always asks for page 1.
            val currentPage = if (isRefresh) 1 else page.intValue
            val response = ApiClient.getCommunityFeed(
                context, selectedCommunity.value, selectedTopic.value, currentPage
            )
            val json = JSONObject(response)
            // A missing or false success flag leaves posts, page and hasMore untouched; only
            // isLoading is reset, in finally.
            if (json.optBoolean("success")) {
                val data = json.getJSONObject("data")
                val arr = data.optJSONArray("posts")
                val newPosts = mutableListOf<CommunityPost>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // getJSONObject and getInt throw on a missing or mistyped field, which
                        // sends control to the catch, so one bad post discards the whole page.
                        val obj = arr.getJSONObject(i)
                        val images = mutableListOf<String>()
                        val imgs = obj.optJSONArray("images")
                        // A post without an images array gets an empty list.
                        if (imgs != null) for (j in 0 until imgs.length()) images.add(imgs.getString(j))
                        newPosts.add(
                            CommunityPost(
                                id = obj.getInt("id"),
                                title = obj.optString("title", ""),
                                content = obj.optString("content", ""),
                                author = obj.optString("author", ""),
                                avatar = obj.optString("avatar", ""),
                                time = obj.optString("time", ""),
                                likes = obj.optInt("likes", 0),
                                comments = obj.optInt("comments", 0),
                                isLiked = obj.optBoolean("is_liked", false),
                                isFavorited = obj.optBoolean("is_favorited", false),
                                images = images,
                                topic = obj.optString("topic", ""),
                                community = obj.optString("community", "")
                            )
                        )
                    }
                }
                if (isRefresh) {
                    posts.value = newPosts
                    // Page 1 has just been loaded, so the next load-more requests page 2.
                    page.intValue = 2
                } else {
                    // Dedupes by id: with ids {1,2,3} shown and a page returning 3 and 4, only 4
                    // is appended, and page still advances even if every post was a duplicate.
                    val existing = posts.value.map { it.id }.toSet()
                    posts.value = posts.value + newPosts.filter { it.id !in existing }
                    page.intValue++
                }
                // A missing has_more counts as false and stops load-more until the next refresh.
                hasMore.value = data.optBoolean("has_more", false)
            }
        } catch (e: Exception) {
            // Network and JSON errors both end up here; they show a short toast and leave the feed
            // as it was.
            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success, on failure and on an early success-false reply, so later calls are
            // never blocked by a stale loading flag.
            isLoading.value = false
        }
    }
}
