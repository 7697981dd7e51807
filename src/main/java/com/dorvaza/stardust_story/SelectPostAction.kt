/*
 * When invoked, writes the post's id into the shared state so that post becomes the selected one.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

private class SelectPostAction(
  private val post: CommunityPost,
  private val selectedPostId: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    selectedPostId.value = post.id
  }
}

/*
 * Click handler that marks a post as selected by storing its id in selectedPostIdState.
 */
internal class SelectFeedPostAction(
    private val post: FeedPost,
    private val selectedPostIdState: MutableState<Int?>
) : Function0<Unit>{
    override fun invoke() {
        selectedPostIdState.value = post.id
    }
}
