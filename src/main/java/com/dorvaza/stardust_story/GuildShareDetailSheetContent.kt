/*
 * Renders the body of a share's detail sheet: a scrolling list with the share header and its main
 * comments, above a fixed comment input bar. The class is itself a composable ColumnScope lambda.
 * It is built from the share's fields plus MutableState handles that the caller owns, so loading,
 * paging, reply targeting and sending all work by writing to those shared states rather than by
 * returning values. On first composition, guildShareDetailLoad receives the list and paging states
 * and fills comments. The send button calls sendComment, which passes the input and reply states
 * to guildShareDetailSend.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/** 帖子详情弹窗正文 */
internal class GuildShareDetailSheetContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val shareId: Int,
    private val avatar: String,
    private val author: String,
    private val time: String,
    private val content: String,
    private val imageUrl: String,
    private val mainHasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val mainPage: MutableState<Int>,
    private val totalComments: MutableIntState,
    private val comments: MutableState<List<GuildComment>>,
    private val replyTarget: MutableState<GuildComment?>,
    private val selectedMainComment: MutableState<GuildComment?>,
    private val showSubSheet: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val isSending: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The receiving ColumnScope parameter is not used for layout; everything is placed inside the
     * Column created below.
     */
    @Composable
    override fun invoke(colScope: ColumnScope) {
            // Caps the sheet at 90% of the height it is offered, so the weighted list and the
            // input bar share that height rather than the full screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            // LazyColumn 占满剩余空间
            val listState = rememberLazyListState()
            // The effect is keyed on the remembered list state, which stays the same across
            // recompositions, so the load routine starts once each time this content enters
            // composition and is not restarted by comment or input changes.
            LaunchedEffect(listState) {
                // The loader receives the paging flags, the page counter and the comment states,
                // so any results it produces reach this screen only through those MutableState
                // writes, which trigger recomposition.
                guildShareDetailLoad(
                    listState,
                    mainHasMore,
                    isLoading,
                    mainPage,
                    scope,
                    context,
                    shareId,
                    totalComments,
                    comments
                )
            }

            // weight(1f) gives the list all the height left after the input bar is measured, which
            // keeps the bar pinned at the bottom while the list scrolls.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)  // 占满剩余空间
                    .padding(horizontal = 20.dp)
            ) {
                // 顶部帖子摘要
                item {
                    // The header is always the first item, so it shows even while comments are
                    // loading or when there are none.
                    GuildShareDetailHeader(
                        content = content,
                        imageUrl = imageUrl,
                        avatar = avatar,
                        author = author,
                        time = time,
                        comments = comments
                    )
                }

                // 主评论（直接在 LazyColumn 中渲染）
                if (isLoading.value && comments.value.isEmpty()) {
                    // The spinner appears only when a load is in progress and nothing is shown
                    // yet; a load that runs after comments already exist leaves the current rows
                    // on screen.
                    item {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = violet, strokeWidth = 2.dp)
                        }
                    }
                } else if (comments.value.isEmpty()) {
                    // Reached when not loading and the list is empty, for example after a load
                    // that returned no comments.
                    item {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                            Text("暂无评论", color = muted, fontSize = 13.sp)
                        }
                    }
                } else {
                    // Rows are created by index and read comments.value[i] at composition time,
                    // with no key, so items are tracked by position when the list is replaced.
                    items(comments.value.size) { i ->
                        GuildCommentRow(
                            comment = comments.value[i],
                            replyTarget = replyTarget,
                            selectedMainComment = selectedMainComment,
                            showSubSheet = showSubSheet
                        )
                    }
                }
                // Keeps the last comment from sitting flush against the input bar.
                item { Spacer(modifier = Modifier.height(12.dp)) }
                // When more pages remain, extra blank space is appended after the last comment.
                if (mainHasMore.value) {
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }

            // 输入区
            Column(
                modifier = Modifier
                    .background(Color.White)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 回复目标提示
                if (replyTarget.value != null) {
                    // The banner is only composed while a reply target is set; clearing it removes
                    // the banner and returns the next send to a main comment.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF5F2FB))
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // replyTarget.value is read again here, but the enclosing null check on
                        // the same composition pass guards the !! access.
                        Text("正在回复 @${replyTarget.value!!.author}...", color = violet, fontSize = 12.sp)
                        // Cancelling only clears the target; any text already typed stays in the
                        // input.
                        Text("取消", color = muted, fontSize = 12.sp, modifier = Modifier.clickable { replyTarget.value = null })
                    }
                }

                // 输入框 + 发送
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Sending is blocked during an in-flight send and for whitespace-only input,
                    // for example "   " is blank so the button stays disabled.
                    val isEnabled = !isSending.value && inputText.value.isNotBlank()

                    // The field is fully controlled: every keystroke writes inputText, and the
                    // displayed value comes back from that state.
                    BasicTextField(
                        value = inputText.value,
                        onValueChange = { inputText.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp)
                            .clip(RoundedCornerShape(21.dp))
                            .background(bgColor)
                            .padding(horizontal = 16.dp),
                        textStyle = TextStyle(
                            color = ink,
                            fontSize = 13.sp,
                        ),
                        cursorBrush = SolidColor(violet),
                        decorationBox = { innerTextField ->
                            GuildShareInputDecoration(
                                inputTextValue = inputText.value,
                                replyTarget = replyTarget,
                                innerTextField = innerTextField
                            )
                        }
                    )

                    // The gap separates the rounded input from the circular button that follows
                    // it.
                    Spacer(Modifier.width(10.dp))
                    // 发送按钮：渐变圆形，发送中显示进度
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(
                                brush = Brush.linearGradient(colors = listOf(pinkLight, purple)),
                            )
                            .clickable(enabled = isEnabled) {
                                // The clickable is disabled when isEnabled is false, so this only
                                // runs with non-blank text and no send already in progress.
                                sendComment()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // While isSending is true, the progress ring replaces the send icon,
                        // giving visible feedback for the same state that disables the click.
                        if (isSending.value) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "发送", modifier = Modifier.size(18.dp), tint = Color.White)
                        }
                    }
                }
            }
            } // Column end

        }

    /**
     * Sets isSending before launching so the button is disabled and shows progress within the same
     * frame, which prevents a second tap from starting a duplicate send before the coroutine runs.
     */
    private fun sendComment() {
        isSending.value = true
        // The send runs on the caller-supplied scope, so it follows that scope's lifetime rather
        // than this composable's.
        scope.launch {
            // The send routine receives the input, reply, paging, comment and sending states
            // together, so clearing the input, resetting the reply target, refreshing comments and
            // ending the sending state can only happen through those shared handles.
            guildShareDetailSend(
                context,
                shareId,
                inputText,
                replyTarget,
                scope,
                isLoading,
                totalComments,
                mainHasMore,
                comments,
                isSending
            )
        }
    }
}
