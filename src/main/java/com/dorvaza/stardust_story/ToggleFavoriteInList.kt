/*
 * Toggles the post's favorite on the server. If the call throws, the given post is written back at
 * index.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun toggleFavoriteInList(
    context: Context,
    post: ClPost,
    postsState: MutableState<List<ClPost>>,
    index: Int
) {
    try {
        ApiClient.toggleFavorite(context, post.id)
    } catch (e: Exception) {
        // put the original post back when the request fails
        val list = postsState.value.toMutableList()
        // index must still be within the current list, or this set throws.
        list[index] = post
        postsState.value = list
    }
}
