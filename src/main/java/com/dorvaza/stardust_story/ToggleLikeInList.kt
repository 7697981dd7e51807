/*
 * Toggles the post's like on the server. If the call throws, the given post is written back at
 * index.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun toggleLikeInList(context: Context, post: ClPost, postsState: MutableState<List<ClPost>>, index: Int) {
    try {
        ApiClient.toggleLike(context, post.id)
    } catch (e: Exception) {
        // put the original post back when the request fails
        val list = postsState.value.toMutableList()
        list[index] = post
        // Assigning a new list, rather than mutating the old one, changes the state value.
        postsState.value = list
    }
}
