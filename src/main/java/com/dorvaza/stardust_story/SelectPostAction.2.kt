/*
 * Click handler that marks a post as selected by storing its id in selectedPostIdState.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

private class SelectPostAction(
    private val post: FeedPost,
    private val selectedPostIdState: MutableState<Int?>
) : Function0<Unit>{
    override fun invoke() {
        selectedPostIdState.value = post.id
    }
}
