/*
 * Flips the favorite flag of one post in the shared list, then sends the toggle through ApiClient
 * on the given scope. No count changes.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Updates the list optimistically, then sends the request in the background.
internal class ToggleFavoriteAction(
    private val post: YumemiPost,
    private val scope: CoroutineScope,
    private val posts: MutableState<List<YumemiPost>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val nextFavorited = !post.isFavorited
        // The new flag comes from the captured post, and only entries with a matching id are
        // copied.
        posts.value = posts.value.map { item ->
            if (item.id == post.id) item.copy(isFavorited = nextFavorited) else item
        }
        // The request runs in the given scope, so cancelling that scope cancels the request.
        scope.launch {
            try {
                ApiClient.toggleFavorite(context, post.id)
            } catch (e: Exception) {
                // Request failures are ignored; the local state is kept.
            }
        }
    }
}
