/*
 * One main comment of a club share with its replies below it. Tapping "回复" on the comment or on a
 * reply makes it the reply target of the input bar.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the avatar beside a column holding the author's name with a "回复" link, then the content
 * and time, then a tinted block that lists the replies. Both "回复" links only write replyTarget;
 * guildShareDetailSend later reads its id to send the reply.
 */
@Composable
fun GuildCommentRow(
    comment: GuildComment,
    replyTarget: MutableState<GuildComment?>,
    selectedMainComment: MutableState<GuildComment?>,
    showSubSheet: MutableState<Boolean>
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        SmartAvatar(comment.avatar, Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)), fontSize = 14)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name all the width that is left, which pushes the "回复" link
                // to the right edge.
                Text(comment.author, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("回复", color = violet, fontSize = 12.sp, modifier = Modifier.clickable { replyTarget.value = comment })
            }
            Text(comment.content, color = ink, fontSize = 13.sp, lineHeight = 18.sp)
            Text(comment.time, color = muted, fontSize = 10.sp)
            // The tinted reply block is drawn only when there is at least one reply, so a comment
            // with no replies shows no empty box.
            if (comment.subComments.isNotEmpty()) {
                // The top padding comes before clip, so the gap sits outside the tinted box, while
                // the last padding(8.dp) insets the replies inside it.
                Column(Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(10.dp)).background(bgColor).padding(8.dp)) {
                    for (sub in comment.subComments) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Author A replying to B with "hi" reads "A 回复 @B：hi". The "回复 @" part
                            // appears only when replyToName is non-null, which guildComment
                            // ensures for an empty reply_to.
                            Text(sub.author + (sub.replyToName?.let { " 回复 @$it" } ?: "") + "：" + sub.content,
                                color = ink, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            // Setting a reply as the target replaces any earlier target.
                            Text("回复", color = violet, fontSize = 11.sp, modifier = Modifier.clickable { replyTarget.value = sub })
                        }
                    }
                }
            }
        }
    }
}
