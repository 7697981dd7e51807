/*
 * Renders the notification center body inside a modal: a header with a mark-all-read action, then
 * a spinner, an empty message or a scrolling list of notification rows. All data lives in three
 * MutableState holders passed in by the caller, so reads here recompose when the caller changes
 * them. Each row is a NotificationItemContent, whose tap forwards to the navigation callbacks,
 * whose effects lie outside this class.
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
                // Launches MarkAllReadAction in the supplied scope, handing it the loading and list
                // states so it can update both; the tap returns immediately.
                Text("全部已读", Modifier.bouncyClickable {
                    scope.launch {
                        MarkAllReadAction(
                            context = context,
                            onAllRead = onAllRead,
                            scope = scope,
                            isLoading = isLoadingState,
                            notifications = notificationsState
                        )()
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
                    // The list is captured once per build of the lazy content; each row routes its
                    // own tap through NotificationItemClickAction.
                    val notifications = notificationsState.value
                    items(notifications.size) { index ->
                        with(NotificationItemContent(notifications, context, scope, onOpenNest, onDismiss, onOpenMemory, onOpenStage, onOpenPost, blockedIdsState)) {
                            invoke(index)
                        }
                    }
                }
            }
        }
    }
}
