/*
 * Hosts the notification centre (NotificationModalContent) in a full-width dialog: loads the
 * notifications and the blocked senders when it opens, and hands a tapped notification's target to
 * the app's jump states.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun NotificationCenter(onAllRead: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val notifications = remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    val blockedIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    LaunchedEffect(Unit) {
        blockedIds.value = loadBlockedIds(context)
        loadNotifications(scope, context, isLoading, notifications)
    }
    val content = NotificationModalContent(
        context, scope,
        onOpenNest = { jumpCharId.value = it },
        onDismiss = onDismiss,
        onOpenMemory = { jumpMemoryId.intValue = it },
        onOpenStage = { jumpStageId.intValue = it },
        onOpenPost = { post, key -> jumpPost.value = post to key },
        onAllRead = onAllRead,
        isLoadingState = isLoading,
        notificationsState = notifications,
        blockedIdsState = blockedIds
    )
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).clip(RoundedCornerShape(24.dp)).background(bgColor)) {
            with(content) { Content() }
        }
    }
}
