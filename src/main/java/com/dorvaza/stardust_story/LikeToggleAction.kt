/*
 * Toggles a post's like at once in the list entry at index, then makes the server call in the
 * given scope, and any failure puts the original post back.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class LikeToggleAction(private val post: CommunityPost, private val scope:
    CoroutineScope,
  private val posts: MutableState<List<CommunityPost>>, private val index: Int,
  private val context: android.content.Context) : () -> Unit {
  override fun invoke() {
    val was = post.isLiked
    val now = !was
    // A post with 10 likes that is not yet liked becomes liked with 11; a liked one with 10
    // becomes 9.
    val newL = if (now) post.likes + 1 else post.likes - 1
    posts.value = posts.value.toMutableList().also {
      it[index] = post.copy(likes = newL, isLiked = now)
    }
    scope.launch {
      try {
        val body = JSONObject(ApiClient.toggleLike(context, post.id))
        if (!body.optBoolean("success")) {
          // 回滚
          posts.value =
            posts.value.toMutableList().also { it[index] = post }
          // Only an unsuccessful reply shows a toast, using its message when present; a thrown
          // exception rolls back without one.
          Toast.makeText(context, body.optString("message", "点赞失败"), Toast.LENGTH_SHORT).show()
        }
      } catch (e: Exception) {
        // 回滚
        posts.value =
          posts.value.toMutableList().also { it[index] = post }
      }
    }
  }
}
