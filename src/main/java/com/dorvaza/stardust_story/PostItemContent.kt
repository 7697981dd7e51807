/*
 * Draws one post card of a lazy list, chosen by index, and links the card's callbacks to action
 * objects that share the detail state and the post-list state. Each action is remembered with the
 * post as a key. A card therefore keeps the same callback instances across recompositions until
 * its post value changes.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PostItemContent(
    private val items: List<YumemiPost>,
    private val context: Context,
    private val detailPost: MutableState<FeedPost?>,
    private val posts: MutableState<List<YumemiPost>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the call throws; the scope argument is not read.
        val post = items[index]
        Box(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The key is the post alone, because detailPost is a fixed field of this object.
            val onOpenDetail = remember(post) {
                OpenFeedDetailAction(post, detailPost)
            }
            // Context is part of the key, so a new Context builds a fresh action instead of
            // reusing one that holds the old Context.
            val onToggleLike = remember(post, context) {
                ToggleLikeAction(post, posts, context)
            }
            val onToggleFavorite = remember(post, context) {
                ToggleFavoriteAction(post, posts, context)
            }
            val onShare = remember(post, context) {
                SharePostAction(context, post)
            }
            YumemiPostCard(
                post,
                onOpenDetail,
                onToggleLike,
                onToggleFavorite,
                onShare,
            )
        }
    }
}
