/*
 * Click handler that flips a post's like in the shared list right away, then asks the server to
 * toggle it in the background.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ToggleLikeAction(
    private val p: YumemiPost,
    private val posts: MutableState<List<YumemiPost>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val nowLiked = !p.isLiked
        // Both values come from the captured p, so a post with 5 likes that is not liked becomes
        // liked with 6.
        val newLikes = if (nowLiked) p.likes + 1 else p.likes - 1
        posts.value = posts.value.map { post ->
            if (post.id == p.id) post.copy(isLiked = nowLiked, likes = newLikes) else post
        }
        // 同步到服务器，失败时忽略
        MainScope().launch {
            try {
                ApiClient.toggleLike(context, p.id)
            } catch (_: Exception) {}
        }
    }
}
