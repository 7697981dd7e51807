/*
 * Renders one chat row for a lazy list: given an index into the message list, it lays out an
 * avatar, a rounded bubble and an optional timestamp. The whole row is mirrored for messages where
 * isMe is true. The bubble holds either an image loaded from the message's URL or emoji-aware
 * text. Tapping an image writes its URL into the shared previewImageUrl state, which code holding
 * that state can observe. A LazyItemScope.(Int) content block invokes it with its scope and index.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The item count given to the lazy list must not exceed items.size, because invoke indexes the
 * list directly and an out-of-range index throws.
 */
class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val targetAvatar: String?,
    private val allEmojiMap: Map<String, String>,
    private val previewImageUrl: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                val msg = items[index]
                // Own messages are pushed to the end edge and others to the start edge.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (msg.isMe) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
                    if (!msg.isMe) {
                        // Only the other party gets targetAvatar, and it is placed on the leading
                        // side before the bubble.
                        SmartAvatar(targetAvatar, Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)), Brush.linearGradient(listOf(pinkLight, purple)), 16)
                        Spacer(Modifier.width(8.dp))
                    }

                    val bubbleWidth = Modifier.widthIn(max = 280.dp)
                    // The corner nearest the speaker's avatar is cut to 4.dp, giving a tail:
                    // bottomEnd for own messages, bottomStart for others. The same shape is
                    // repeated in the clip below, so the shadow matches the painted bubble.
                    val bubbleShadow = bubbleWidth.shadow(4.dp, RoundedCornerShape(topStart=16.dp, topEnd=16.dp, bottomEnd=if(msg.isMe)4.dp else 16.dp, bottomStart=if(msg.isMe)16.dp else 4.dp), spotColor = purple.copy(0.1f))
                    val bubbleBrush = if (msg.isMe) Brush.linearGradient(listOf(pinkLight, purple)) else SolidColor(Color.White)
                    val txtCol = if (msg.isMe) Color.White else ink
                    // Order matters: the shadow is drawn first, then the clip and the background
                    // inside it. Padding comes last, so the content is inset from the painted
                    // area. Image bubbles get 6.dp of padding and text bubbles get 12.dp.
                    val finalBubble = bubbleShadow.clip(RoundedCornerShape(topStart=16.dp, topEnd=16.dp, bottomEnd=if(msg.isMe)4.dp else 16.dp, bottomStart=if(msg.isMe)16.dp else 4.dp)).background(bubbleBrush).padding(if(msg.content.startsWith("http")) 6.dp else 12.dp)

                    Box(finalBubble, contentAlignment = Alignment.TopStart) {
                        Column { 
                            // Any content beginning with "http" is treated as an image URL, so
                            // such a message never shows as text.
                            if (msg.content.startsWith("http")) {
                                AsyncImage(
                                    model = msg.content,
                                    contentDescription = "图",
                                    contentScale = ContentScale.Fit,
                                    modifier = Modifier
                                        .widthIn(max = 200.dp)
                                        .heightIn(max = 250.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .clickable { previewImageUrl.value = msg.content }
                                )
                            } else { 
                                EmojiText(content = msg.content, emojiMap = allEmojiMap, fontSize = 14.sp, color = txtCol, lineHeight = 20.sp) 
                            }
            
                            // When time is an empty string, both the spacer and the timestamp are
                            // skipped.
                            if (msg.time.isNotEmpty()) {
                                Spacer(Modifier.height(6.dp))
                                // The timestamp aligns inside the Column to the same side as the
                                // bubble.
                                Text(msg.time, color = if(msg.isMe) Color.White.copy(0.8f) else Color(0xFFB4AEC6), fontSize = 9.5.sp, modifier = Modifier.align(if(msg.isMe) Alignment.End else Alignment.Start))
                            }
                        }
                    }
        
                    if (msg.isMe) {
                        Spacer(Modifier.width(8.dp))
                        // The user's own avatar uses a lavender gradient, while the other party's
                        // avatar uses the pink-purple one.
                        SmartAvatar("", Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)), Brush.linearGradient(listOf(Color(0xFFD6C8FF), Color(0xFFA78BFA))), 16)
                    }
                }
            
    }
}
