/*
 * Renders one row of the all-posts list. It reads the post at the row index from the shared posts
 * state and builds click, like, favorite and share callbacks. Each callback is cached in the
 * composition (remember), and all four are passed to MadokaPostCard. Like and favorite update
 * posts at once, then call ApiClient in a coroutine on the given scope, and put the old post back
 * if the call throws.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Holds state shared with the owning screen; the callbacks built here write posts and
 * selectedPostId.
 */
internal class AllPostsItemContent(private val scope: kotlinx.coroutines.CoroutineScope, private val context: android.content.Context, private val posts: MutableState<List<FeedPost>>, private val selectedPostId: MutableState<Int>) {
            // Optimistically toggles the like; restores the original post if the request fails.
            private fun likeFeedPost(
                post: FeedPost, scope: kotlinx.coroutines.CoroutineScope,
                posts: MutableState<List<FeedPost>>,
                idx: Int, context: android.content.Context
            ) {
                val wasLiked = post.isLiked
                val newLiked = !wasLiked
                // Example: 10 likes and not liked becomes liked with 11; liked with 10 becomes 9.
                val newCount = if (!wasLiked) post.likes + 1 else post.likes - 1
                // Assigning a new list to posts.value is what makes the change observable to
                // readers of the state.
                val mutable = posts.value.toMutableList()
                mutable[idx] = post.copy(isLiked = newLiked, likes = newCount)
                posts.value = mutable

                // The UI already shows the toggled value; on success nothing more is written.
                scope.launch {
                    try { ApiClient.toggleLike(context, post.id) } catch (_: Exception) {
                        // The revert puts the captured pre-toggle post into slot idx of the list
                        // as it is now, so edits made to other rows meanwhile are kept.
                        val rev = posts.value.toMutableList()
                        rev[idx] = post
                        posts.value = rev
                    }
                }
            }

            // Optimistically toggles the favorite; restores the original post if the request fails.
            private fun favoriteFeedPost(
                post: FeedPost, scope: kotlinx.coroutines.CoroutineScope,
                posts: MutableState<List<FeedPost>>,
                idx: Int, context: android.content.Context
            ) {
                // Only isFavorited flips; unlike the like path, no counter changes.
                val newFav = !post.isFavorited
                val mutable = posts.value.toMutableList()
                mutable[idx] = post.copy(isFavorited = newFav)
                posts.value = mutable

                scope.launch {
                    try { ApiClient.toggleFavorite(context, post.id) } catch (_: Exception) {
                        val rev = posts.value.toMutableList()
                        rev[idx] = post
                        posts.value = rev
                    }
                }
            }

            /**
             * Builds a plain-text send intent with the post title in the body and wraps it in a
             * chooser so the user picks the target app.
             */
            private fun sharePost(context: android.content.Context, post: FeedPost) {
                val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(android.content.Intent.EXTRA_SUBJECT, "分享星尘物语帖子")
                    putExtra(android.content.Intent.EXTRA_TEXT, "快来看看这篇有趣的帖子：《${post.title}》—— 来自星尘物语社区！")
                }
                context.startActivity(android.content.Intent.createChooser(shareIntent, "分享到"))
            }

            /**
             * index is the row index; the four callbacks are remembered with the post (and what
             * they capture) as keys.
             */
            @Composable
            operator fun invoke(itemScope: LazyItemScope, index: Int) {
                // Reading posts.value here makes a new list recompose this row; index must lie
                // within the current list.
                val post = posts.value[index]
                val onClick = remember(post) { { selectedPostId.value = post.id } }
                // Rebuilt when post, index, scope or context changes, because the lambda captures
                // all of them; a stale index would toggle the wrong row.
                val onLike = remember(post, index, scope, context) { { likeFeedPost(post, scope, posts, index, context) } }
                val onFavorite = remember(post, index, scope, context) { { favoriteFeedPost(post, scope, posts, index, context) } }
                // Share captures only post and context, so only those are keys.
                val onShare = remember(post, context) { { sharePost(context, post) } }
                Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    MadokaPostCard(post, onClick, onLike, onFavorite, onShare)
                }
            }
        }
