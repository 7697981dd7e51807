/*
 * Renders one card of a comment feed from the JSON object at a given index in shared list state.
 * Its fields fill a header row, the body and a timestamp. The source type selects an icon and
 * label from the type map, and tapping the card passes the target id and source type to the
 * callback.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

class CommentsItemContent(
    private val typeMap: Map<String, Pair<String, String>>,
    private val onCommentClick: (targetId: Int, sourceType: String) -> Unit,
    private val comments: MutableState<List<JSONObject>>

) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Reading comments.value during composition subscribes this item to list replacements;
        // index must lie within the current list, or the lookup throws.
        val comment = comments.value[index]
        // optString yields an empty string for a missing key, so content and time then render as
        // blank text; only the post title has its own fallback.
        val content  = (comment.optString("content"))
        val postTitle = (comment.optString("post_title",  "未知帖子"))
        val time      = (comment.optString("time"))
        val sourceType = (comment.optString("source_type"))
        // optInt gives 0 when target_id is missing or not numeric, and the click callback then
        // receives that 0.
        val targetId   = comment.optInt("target_id")
        // An unknown or missing source type falls back to a generic speech-bubble icon and comment
        // label instead of failing.
        val (typeIcon, typeLabel) = typeMap[sourceType] ?: ("💬" to "评论")
        // The shadow is applied before the clip, so it is drawn outside the rounded corners.
        // Clickable comes before padding, so a tap anywhere on the card, padding included,
        // triggers the callback.
        Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(18.dp),
                    spotColor = purple.copy(alpha = 0.05f)
                )
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFF9F7FE))
                .clickable { onCommentClick(targetId, sourceType) }
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "$typeIcon ",
                    fontSize = 12.sp
                )
                Text(
                    "在《$postTitle》下评论",
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    color = violet,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(typeLabel, color = muted, fontSize = 10.sp)
            }
            Spacer(androidx.compose.ui.Modifier.height(8.dp))
            Text(content, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                lineHeight = 18.sp)
            Spacer(androidx.compose.ui.Modifier.height(8.dp))
            Text(time, color = muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
        }

    }
}
