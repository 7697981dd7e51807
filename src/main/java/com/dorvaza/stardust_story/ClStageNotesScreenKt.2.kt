/*
 * Shows one message and its replies in a full-height modal bottom sheet, with paging on scroll, a
 * user card dialog and a reply box. The sheet's state lives in remembered MutableState holders.
 * The same holders are handed to the load, scroll-watch and send helpers, so whatever those
 * helpers change is what the composition reads and redraws. Control runs in this order: a first
 * load on entry, then further pages through the scroll watcher, then sending from the input row.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Only the send button's gradient uses SnPinkL, since it is private. The other colours are public
 * and shared with other screens.
 */
private val SnPinkL = Color(0xFFF5B7B1)
val SnPink = Color(0xFFD8737A)
val SnInk = Color(0xFF4A3D3A)

val SnMuted = Color(0xFFB8A8A0)

/**
 * msg is the root message and list seeds its replies before any load. postId and onRefresh are
 * only passed through to the send helper.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SnSubSheet(
    msg: SnMsg, list: List<SnMsg>, postId: Int,
    onDismiss: () -> Unit, onRefresh: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Start with the replies to this message already present in the list
    val subs = remember { mutableStateOf(list.filter { it.parentId == msg.id }) }
    // Starts as the seeded reply count, so the header has a number before the first load finishes.
    // For example, three entries in list whose parentId equals msg.id show "共 3 条".
    val subTotal = remember { mutableIntStateOf(subs.value.size) }
    // Starts at 1, the same page the entry load asks for.
    val subPage = remember { mutableIntStateOf(1) }
    val loadingMore = remember { mutableStateOf(false) }
    // Starts false and is shared with the scroll watcher, which uses it to decide whether to page
    // further.
    val hasMore = remember { mutableStateOf(false) }

    // A null value hides the profile dialog. The item helpers can set it to show the dialog for a
    // user, and both dialog callbacks reset it to null.
    val cardUser = remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    // Defaults to the root message, and reply items may change it. When its id equals msg.id, no
    // "正在回复" indicator is shown.
    val replyTarget = remember { mutableStateOf(msg) }
    val replyInput = remember { mutableStateOf("") }
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Load sub-replies on entry
    LaunchedEffect(msg.id) {
        snSubSheetLoadReplies(
            ctx, msg, loadingMore, hasMore, subs, subTotal, subPage,
            1, true
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // Created inside the sheet content, so the scroll watcher below observes exactly the list
        // that is drawn.
        val listState = rememberLazyListState()

        // Watch scroll for sub-sheet pagination
        LaunchedEffect(listState) {
            snSubSheetWatchScroll(
                listState, hasMore, loadingMore, subPage, ctx, msg, subs, subTotal
            )
        }

        Column(Modifier.fillMaxSize()) {
            // Header with total count
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                Text(
                    "全部回复",
                    color = SnInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "共 ${subTotal.intValue} 条",
                    color = SnMuted,
                    fontSize = 12.sp
                )
            }

            // LazyColumn with infinite scroll
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp)
            ) {
                item { snSubSheetRootItem(msg, cardUser) }

                // The item count comes from the current subs size. Only the index is passed, and
                // the helper reads the reply from subs itself.
                items(subs.value.size) { i ->
                    snSubSheetReplyItem(i, subs, cardUser, replyTarget)
                }

                // The placeholder follows the root item when no replies are present.
                if (subs.value.isEmpty()) {
                    item { snSubSheetEmptyItem() }
                }

                // The footer appears while a page load is in progress.
                if (loadingMore.value) {
                    item { snSubSheetLoadingItem() }
                }
            }

            // User profile card dialog
            val snSubCU = cardUser.value
            // Reading the value once into a local gives one consistent triple for the whole dialog
            // call.
            if (snSubCU != null) {
                // An avatar string is passed on only if it is non-empty and starts with "http". An
                // empty string or a relative path becomes null.
                UserProfileCardDialog(
                    snSubCU.first, snSubCU.second,
                    snSubCU.third.takeIf { it.isNotEmpty() && it.startsWith("http") },
                    { cardUser.value = null },
                    { cardUser.value = null }
                )
            }

            // Reply input
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // Show reply target indicator
                if (replyTarget.value.id != msg.id) {
                    Text(
                        "正在回复 @${replyTarget.value.name}",
                        color = SnPink,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank input does nothing. The text, the parent id and the target's userId
                    // are captured first, and then the input and target are reset at once. The
                    // coroutine keeps working on the captured values, so later typing or picking a
                    // new target doesn't affect this send.
                    fun snSubDoSend() {
                        if (replyInput.value.isNotBlank()) {
                            val txtSub = replyInput.value.trim()
                            val pidSub = replyTarget.value.id
                            val prpSub = replyTarget.value.userId
                            replyInput.value = ""
                            replyTarget.value = msg
                            scope.launch {
                                snSubSheetSendReply(
                                    ctx, postId, txtSub, msg, pidSub, prpSub, onRefresh,
                                    loadingMore, hasMore, subs, subTotal, subPage
                                )
                            }
                        }
                    }

                    // A change that would exceed the limit is dropped as a whole, not truncated.
                    // Pasting 101 characters into an empty field leaves it empty.
                    BasicTextField(
                        replyInput.value,
                        // Input is capped at 100 characters
                        { if (it.length <= 100) replyInput.value = it },
                        Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFFF8F4F1))
                            .padding(horizontal = 16.dp),
                        textStyle = TextStyle(color = SnInk, fontSize = 13.sp),
                        cursorBrush = SolidColor(SnPink),
                        decorationBox = { innerTextField ->
                            snSubSheetInputDecoration(replyInput, replyTarget, innerTextField)
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    // A round send button with a gradient fill. Tapping it runs snSubDoSend, the
                    // same path as any send from this row.
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(50))
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        SnPinkL,
                                        SnPink
                                    )
                                )
                            )
                            .bouncyClickable(0.85f, onClick = { snSubDoSend() }),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("➤", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
