/*
 * Flips a feed post's like state right away: it swaps in a copy with `isLiked` toggled and `likes`
 * moved by one, then launches `likePost` with the new values and the post's index.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostLikeAction(
    private val post: FeedPost,
    private val scope: CoroutineScope,
    private val feeds: MutableState<List<FeedPost>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val currentList = feeds.value
        val index = currentList.indexOf(post)
        // `indexOf` matches by equality, so a post that is no longer in the list leaves the feeds
        // unchanged.
        if(index == -1){
            return
        }
        val newIsLiked = !post.isLiked
        // Example: liked with 10 likes becomes unliked with 9, and unliked with 10 becomes liked
        // with 11.
        val newLikes = if(post.isLiked){ post.likes - 1 }else{ post.likes + 1 }
        val updatedPost = post.copy(
            isLiked = newIsLiked,
            likes = newLikes
        )
        val updatedList = feeds.value.toMutableList()
        updatedList[index] = updatedPost
        feeds.value = updatedList
        scope.launch { likePost(context, post, newIsLiked, newLikes, feeds, index) }
    }
}
