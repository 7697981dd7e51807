/*
 * Click handler that flips a post's favorite flag in the shared list right away, then sends a
 * background toggle to the server and ignores any error it throws.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ToggleFavoriteAction(
    private val p: YumemiPost,
    private val posts: MutableState<List<YumemiPost>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val nowFav = !p.isFavorited
        // Assigns a new list in which only the entries with p's id are replaced.
        posts.value = posts.value.map { post ->
            if (post.id == p.id) post.copy(isFavorited = nowFav) else post
        }
        MainScope().launch {
            try {
                ApiClient.toggleFavorite(context, p.id)
            } catch (_: Exception) {}
        }
    }
}
