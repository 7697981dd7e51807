/*
 * Flips the like state of one post in the shared list and moves its like count by one. It then
 * sends the toggle through ApiClient on the given scope.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Updates the list optimistically, then sends the request in the background.
internal class ToggleLikeAction(
    private val post: YumemiPost,
    private val scope: CoroutineScope,
    private val posts: MutableState<List<YumemiPost>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The values come from the captured post: not liked with 5 likes becomes liked with 6, and
        // liked with 5 becomes unliked with 4.
        val nextLiked = !post.isLiked
        val nextLikes = if (nextLiked) post.likes + 1 else post.likes - 1
        // Every entry whose id matches is replaced; all other entries stay as they are.
        posts.value = posts.value.map { item ->
            if (item.id == post.id) item.copy(isLiked = nextLiked, likes = nextLikes) else item
        }
        scope.launch {
            try {
                ApiClient.toggleLike(context, post.id)
            } catch (e: Exception) {
                // Request failures are ignored; the local state is kept.
            }
        }
    }
}
