/*
 * Renders one row of the all-posts list. It reads the post at the row index from the shared posts
 * state and builds click, like, favorite and share callbacks. Each callback is cached in the
 * composer's remembered slots, and all four are passed to MadokaPostCard. Like and favorite update
 * posts at once, then call ApiClient in a coroutine on the given scope, and put the old post back
 * if the call throws. invoke drives the Composer directly, so it must run inside composition.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.launch

/**
 * Holds state shared with the owning screen; the callbacks built here write posts and
 * selectedPostId.
 */
internal class AllPostsItemContent(private val scope: kotlinx.coroutines.CoroutineScope, private val context: android.content.Context, private val posts: MutableState<List<FeedPost>>, private val selectedPostId: MutableState<Int>) :
        Function4<LazyItemScope, Int, Composer, Int, Unit> {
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
             * p2 is the row index, and p4 carries the caller's change bits, which are extended
             * here and decide whether the row may be skipped.
             */
            override fun invoke(
                p1: LazyItemScope,
                p2: Int,
                p3: Composer,
                p4: Int
            ) {
                sourceInformation(
                    p3,
                    "C1006@42414L28,1007@42482L610,1017@43131L510,1026@43682L540,1004@42327L1917:MadokaHomeScreen.kt#qy05q5"
                )
                var i = p4
                val index: Int = p2
                // If the 0x30 bits are clear, the composer is asked directly: 32 when index
                // changed, 16 when not.
                if ((i and 0x30) == 0) {
                    i = i or if (p3.changed(index)) 32 else 16
                }
                // Example: p4 = 0 with an unchanged index gives i = 16, and 16 and 0x91 is 16, not
                // 144, so the row is still composed.
                if ((i and 0x91) == 144 && p3.skipping) {
                    p3.skipToGroupEnd()
                    return
                }
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2016425033, i, -1,
                        "com.dorvaza.stardust_story.MadokaAllPostsOverlay.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MadokaHomeScreen.kt:1003)"
                    )
                }
                // Reading posts.value here makes a new list recompose this row; index must lie
                // within the current list.
                val post = posts.value[index]

                // Each group wraps one remembered value, and the four groups must keep this order
                // so that every composition reads the same slots.
                p3.startReplaceableGroup(-280278442)
                sourceInformation(p3, "CC(remember):MadokaHomeScreen.kt#9igjgp")
                val clickChanged = p3.changed(post)
                var onClick: Any? = p3.rememberedValue()
                if (clickChanged || onClick === Composer.Empty) {
                    onClick = { selectedPostId.value = post.id }
                    p3.updateRememberedValue(onClick)
                }
                p3.endReplaceableGroup()

                p3.startReplaceableGroup(-280275684)
                sourceInformation(p3, "CC(remember):MadokaHomeScreen.kt#9igjgp")
                // Rebuilt when post, the index-changed bit, scope or context changes, because the
                // lambda captures all of them; a stale index would toggle the wrong row.
                val likeChanged = p3.changed(post) or ((i and 0x70) == 32) or
                    p3.changedInstance(scope) or p3.changedInstance(context)
                var onLike: Any? = p3.rememberedValue()
                if (likeChanged || onLike === Composer.Empty) {
                    onLike = { likeFeedPost(post, scope, posts, index, context) }
                    p3.updateRememberedValue(onLike)
                }
                p3.endReplaceableGroup()

                p3.startReplaceableGroup(-280255016)
                sourceInformation(p3, "CC(remember):MadokaHomeScreen.kt#9igjgp")
                val favoriteChanged = p3.changed(post) or ((i and 0x70) == 32) or
                    p3.changedInstance(scope) or p3.changedInstance(context)
                var onFavorite: Any? = p3.rememberedValue()
                if (favoriteChanged || onFavorite === Composer.Empty) {
                    onFavorite = { favoriteFeedPost(post, scope, posts, index, context) }
                    p3.updateRememberedValue(onFavorite)
                }
                p3.endReplaceableGroup()

                p3.startReplaceableGroup(-280237354)
                sourceInformation(p3, "CC(remember):MadokaHomeScreen.kt#9igjgp")
                // Share captures only post and context, so only those are keys.
                val shareChanged = p3.changed(post) or p3.changedInstance(context)
                var onShare: Any? = p3.rememberedValue()
                if (shareChanged || onShare === Composer.Empty) {
                    onShare = { sharePost(context, post) }
                    p3.updateRememberedValue(onShare)
                }
                p3.endReplaceableGroup()

                // Remembered values come back as Any?, hence the casts to function types.
                @Suppress("UNCHECKED_CAST")
                MadokaPostCard(
                    post,
                    onClick as () -> Unit,
                    onLike as () -> Unit,
                    onFavorite as () -> Unit,
                    onShare as () -> Unit,
                    p3,
                    0
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
