/*
 * Sets the shared detail state to a FeedPost built from the post's fields and a fixed final
 * argument.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

internal class OpenFeedDetailAction(
    private val post: YumemiPost,
    private val detailPost: MutableState<FeedPost?>,
) : () -> Unit {
    override fun invoke() {
        detailPost.value = FeedPost(
            post.id,
            post.title,
            post.text,
            post.likes,
            post.comments,
            post.user,
            post.avatar,
            "planetaria",
        )
    }
}
