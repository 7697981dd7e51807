/*
 * Draws one sub-comment inside a lazy list item: a row with a round avatar beside a column of
 * author name over emoji-aware content, then a thin divider and spacing. The constructor fixes the
 * comment and emoji map, and invoking the extension from an item scope emits the layout.
 */
package com.dorvaza.stardust_story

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
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SubCommentItem(
    private val mainComment: Comment,
    private val emojiMap: Map<String, String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom=12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment=Alignment.Top) {
            // The 36dp box is clipped to a circle, and the lavender-to-violet gradient is passed
            // along with the avatar source.
            SmartAvatar(mainComment.avatar, Modifier.size(36.dp).clip(CircleShape), Brush.linearGradient(listOf(Color(0xFFD6C8FF), Color(0xFFA78BFA))), 16)
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = mainComment.author, color=ink2, fontSize=13.sp, fontWeight= androidx.compose.ui.text.font.FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Content goes through EmojiText with the shared emojiMap rather than plain Text.
                EmojiText(
                    content = mainComment.content,
                    emojiMap = emojiMap,
                    fontSize = 14.sp,
                    color = ink,
                    lineHeight = 20.sp
                )
            }
        }
        // The row's 12dp bottom padding and the 12dp spacer below give the divider an even gap on
        // each side.
        Divider(thickness=1.dp, color=Color(0xFFF0F0F0))
        Spacer(Modifier.height(12.dp))
    }
}
