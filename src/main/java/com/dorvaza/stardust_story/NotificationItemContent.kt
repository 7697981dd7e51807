/*
 * Renders one row of a lazy notification list. The class holds the whole list, the navigation
 * callbacks and a shared blocked-id state. Its invoke extension takes a row index and builds a
 * card whose icon, tint and emphasis depend on the item's type and read flag. A tap builds a
 * NotificationItemClickAction from all the held values and runs it at once, so all tap handling is
 * delegated there. Read state only changes styling here; nothing in this code sets it.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * blockedIds is handed on as the same MutableState object, so a write made through it reaches
 * every holder of that state.
 */
internal class NotificationItemContent(
    private val items: List<NotificationItem>,
    private val context: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onOpenNest: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onOpenMemory: (Int) -> Unit,
    private val onOpenStage: (Int) -> Unit,
    private val onOpenPost: (FeedPost, String) -> Unit,
    private val blockedIds: androidx.compose.runtime.MutableState<Set<Int>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must come from a count matching items.size, or this throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // Icon and tint chosen by notification type
        val emojiAndColor = when (item.type) {
            "madoka_reply", "work_reply", "reply" -> "💬" to Color(0xFF87CEEB)
            "friend_activity" -> "👥" to Color(0xFFF5B041)
            "achievement" -> "🏆" to Color(0xFFFFD700)
            "guild_event" -> "🎪" to Color(0xFFE74C3C)
            else -> "📨" to Color(0xFFB4AEC6)
        }
        // For example, "work_reply" gets the speech bubble and sky-blue tint, while any unlisted
        // type falls to the envelope and grey-violet default.
        val emoji = emojiAndColor.first
        val iconTint = emojiAndColor.second
        // Unread rows get solid white and read rows half-transparent white, so read items look
        // faded.
        val rowBg = if (!item.isRead) Color.White else Color.White.copy(alpha = 0.5f)
        // A new click action is built on each tap. The clip comes before the background so the
        // fill has rounded corners, and padding comes last so it sits inside the tappable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(rowBg)
                .bouncyClickable { NotificationItemClickAction(item, context, scope, onOpenMemory, onDismiss, onOpenStage, onOpenPost, blockedIds, onOpenNest)() }
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(iconTint.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(emoji, fontSize = 18.sp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the 36dp icon and 12dp spacer.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The weighted, single-line, ellipsized title leaves room for the unread dot
                    // even when the title is long.
                    Text(
                        item.title,
                        modifier = Modifier.weight(1f),
                        color = if (!item.isRead) ink else ink2,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (!item.isRead) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(pink))
                    }
                }
                // Empty content skips both the spacer and the text, so no stray 4dp gap appears.
                if (item.content.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        item.content,
                        color = muted,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(item.time, color = Color(0xFFCFC9DF), fontSize = 10.sp)
            }
        }
    }
}
