/*
 * Renders one second-level comment row in a lazy list: a small clickable avatar on the left, then
 * a name line, the emoji-aware content, and a row with a reply action and the time. Each invoke
 * call reads the comment at its index from the shared subComments state. An avatar tap hands the
 * comment to onAvatarClick. A reply tap writes it into replyTarget, which is shared with other
 * code.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only references. subComments and replyTarget are MutableState holders, so writes here and
 * reads elsewhere meet in the same state objects.
 */
class SubCommentsItemContent(
    private val subComments: MutableState<List<Comment>>,
    private val onAvatarClick: (Comment) -> Unit,
    private val emojiMap: Map<String, String>,
    private val focusManager: FocusManager,
    private val replyTarget: MutableState<Comment?>
) {
    /**
     * Meant to be called once per lazy item as instance(scope, index); index must lie within
     * subComments.value.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reading the state value during composition subscribes this row, so replacing the list
        // recomposes it. An index past the end throws IndexOutOfBoundsException.
        val subComment = subComments.value[index]
        // 显示二级评论
        Row(
            modifier = Modifier.fillMaxWidth().padding(
                vertical = 8.dp,
                horizontal = 0.dp
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val sc = subComment
            // 小号头像
            SmartAvatar(
                url = sc.avatar,
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .clickable { onAvatarClick(sc) },
                fallbackBrush = Brush.linearGradient(listOf(Color(0xFFFFE1B0), Color(0xFFFFB067))),
                fontSize = 12
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1f gives this column all width left after the 28dp avatar and 10dp spacer, so
            // long content wraps instead of overflowing.
            Column(modifier = Modifier.weight(1f),verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start) {
                // 昵称 + 【回复 某某】
                val nameText = buildAnnotatedString {
                    withStyle(SpanStyle(color = ink2, fontWeight = FontWeight.Bold)) {
                        append(sc.author)
                    }
                    // With author "A" and replyToName "B" the line reads "A 回复 @B: ". When
                    // replyToName is null it is just "A: ".
                    if (sc.replyToName != null) {
                        withStyle(SpanStyle(color = muted)) { append(" 回复 ") }
                        withStyle(SpanStyle(color = violet, fontWeight = FontWeight.Bold)) {
                            append("@${sc.replyToName}")
                        }
                    }
                    withStyle(SpanStyle(color = muted)) { append(": ") }
                }

                Text(
                    text = nameText,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(4.dp))
                // 内容文字
                EmojiText(sc.content, emojiMap,
                    fontSize = 13.sp, color = ink,
                    lineHeight = 18.sp)
                Spacer(modifier = Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // 回复按钮：被回复人为当前二级回复的发送人
                    Text(
                        "回复",
                        fontSize = 10.sp,
                        color = violet,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.bouncyClickable {
                            // Marks this sub-comment as the one being answered, so the reply
                            // targets its sender, then clears focus from whatever currently holds
                            // it.
                            replyTarget.value = sc
                            focusManager.clearFocus()
                        }
                    )
                    // time is shown exactly as stored, with no formatting applied here.
                    Text(text = sc.time, color = muted, fontSize = 10.sp)
                }
            }
        }
    }
}
