/*
 * Renders the notification center body inside a modal: a header with a mark-all-read action, then
 * a spinner, an empty message or a scrolling list of notification rows. All data lives in three
 * MutableState holders passed in by the caller, so reads here recompose when the caller changes
 * them, and writes here (read flags, likes, blocked ids) are visible to the caller. Row actions
 * either rewrite these states or forward to the navigation callbacks, whose effects lie outside
 * this class.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references, with no state of its own; the loading, list and blocked-id states are
 * shared with whoever builds it.
 */
class NotificationModalContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onOpenNest: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onOpenMemory: (Int) -> Unit,
    private val onOpenStage: (Int) -> Unit,
    private val onOpenPost: (FeedPost, String) -> Unit,
    private val onAllRead: () -> Unit,
    private val isLoadingState: MutableState<Boolean>,
    private val notificationsState: MutableState<List<NotificationItem>>,
    private val blockedIdsState: MutableState<Set<Int>>
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // These locals copy the constructor properties, so the lambdas below read locals rather
        // than the class fields; the values are the same.
        val context = context
        val scope = scope
        val onOpenNest = onOpenNest
        val onDismiss = onDismiss
        val onOpenMemory = onOpenMemory
        val onOpenStage = onOpenStage
        val onOpenPost = onOpenPost
        val onAllRead = onAllRead
        Column(
            Modifier.fillMaxSize().padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("通知中心", color = ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                // Launches markAllRead in the supplied scope, handing it the loading and list
                // states so it can update both; the tap returns immediately.
                Text("全部已读", Modifier.bouncyClickable {
                    scope.launch {
                        markAllRead(
                            context = context,
                            onAllRead = onAllRead,
                            scope = scope,
                            isLoadingState = isLoadingState,
                            notificationsState = notificationsState
                        )
                    }
                }, violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // Loading is checked first, so the spinner replaces the list even when notifications
            // are already present.
            if (isLoadingState.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = purple)
                }
            } else if (notificationsState.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("✨ 暂无新通知", color = muted, fontSize = 13.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The list is captured once per build of the lazy content, and onLike and
                    // onClick map over this captured list. Each write therefore replaces the whole
                    // list with a new one. For example, clicking B in [A, B] stores [A,
                    // B.copy(isRead = true)].
                    val notifications = notificationsState.value
                    items(notifications) { item ->
                        val notifications = notifications
                        val context = context
                        val scope = scope
                        val onOpenNest = onOpenNest
                        val onDismiss = onDismiss
                        val onOpenMemory = onOpenMemory
                        val onOpenStage = onOpenStage
                        val onOpenPost = onOpenPost
                        val blockedIdsState = blockedIdsState
                        notificationItemRow(
                            item = item,
                            onLike = { next ->
                                val newList = notifications.map {
                                    // Matching uses ==, so every entry equal to the tapped item is
                                    // replaced, not only the one that was tapped.
                                    if (it == item) item.copy(isLiked = next) else it
                                }
                                notificationsState.value = newList
                            },
                            onClick = {
                                val newList = notifications.map {
                                    if (it == item) item.copy(isRead = true) else it
                                }
                                notificationsState.value = newList
                                when (item.type) {
                                    // Opens the author's nest only when postId is non-null and
                                    // authorId is non-empty. postId itself is not passed on. If
                                    // either check fails, the click only marks the item read.
                                    NotificationType.NEST_LIKE, NotificationType.CHAT_IMAGE -> {
                                        val postId = item.postId
                                        val authorId = item.authorId
                                        if (postId != null && !authorId.isNullOrEmpty())
                                            onOpenNest(authorId)
                                    }

                                    NotificationType.FRIEND_CHAT,
                                    NotificationType.NESTING_AUTO,
                                    NotificationType.VOICE_RECEIVED,
                                    NotificationType.FRIEND_RECALL,
                                    NotificationType.SYSTEM -> {
                                        // The modal is dismissed before the default friend's nest
                                        // is opened, so the two callbacks run in that order.
                                        onDismiss()
                                        onOpenNest(DefaultFriendId)
                                    }

                                    NotificationType.TASK_EXCHANGE -> onOpenMemory(1)
                                    NotificationType.STAR_TREE_FEEDBACK -> onOpenStage(2)
                                }
                            },
                            onOpenPost = { post, imageUrl -> onOpenPost(post, imageUrl) },
                            onBlock = {
                                val associatedUserId = it.associatedUserId
                                if (associatedUserId != null) {
                                    // Set.plus returns a new set, and assigning it is what
                                    // notifies observers. An id that is already blocked leaves the
                                    // contents unchanged. A null associatedUserId changes nothing.
                                    val newSet = blockedIdsState.value.plus(associatedUserId)
                                    blockedIdsState.value = newSet
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
