/*
 * Click handler that opens a post's detail view by copying a YumemiPost's fields into a FeedPost
 * tagged "planetaria" and storing it in detailPost.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

class OpenPostDetail(
    private val p: YumemiPost,
    private val detailPost: MutableState<FeedPost?>,
) : () -> Unit {
    override fun invoke() {
        detailPost.value = FeedPost(
            p.id,
            p.title,
            p.text,
            p.likes,
            p.comments,
            p.user,
            p.avatar,
            "planetaria"
        )
    }
}
