/*
 * Draws one chat message as a full-width row, taking its fields from the JSONObject at `index` in
 * the shared `messages` state list. Other people's messages are laid out as avatar, nickname, then
 * bubble, all on the left. The current user's messages mirror that layout on the right, using
 * `myAvatar` instead of the message's own avatar. Inside the bubble, content starting with "http"
 * is loaded as an image and anything else is shown as text, with the time below it.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * This must run inside a lazy list item because it extends `LazyItemScope`. `index` must be within
 * `messages.value`, otherwise the list lookup throws.
 */
@Composable
internal fun LazyItemScope.GuildChatItem(
    messages: MutableState<List<JSONObject>>,
    myAvatar: String?,
    index: Int,
) {
    // Reading `messages.value` during composition subscribes this item to the state, so it
    // recomposes when the whole list is replaced.
    val msg = messages.value[index]
    // The `opt*` getters never throw on missing keys. A malformed entry still renders, and a
    // missing "is_me" counts as someone else's message.
    val isMe = msg.optBoolean("is_me")
    val content = msg.optString("content")
    val avatar = msg.optString("avatar")
    val time = msg.optString("time")
    val nickname = msg.optString("nickname")
    // `End` pushes the user's own messages to the right edge. Together with the avatar blocks
    // placed before or after the bubble, this mirrors the layout.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isMe) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                SmartAvatar(
                    url = avatar,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    fontSize = 15,
                )
                Spacer(Modifier.height(4.dp))
                // The nickname is capped at 42dp, a little wider than the 34dp avatar, and cut to
                // one ellipsized line so long names don't widen the column.
                Text(
                    nickname,
                    color = Muted,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 42.dp),
                )
            }
            Spacer(Modifier.width(8.dp))
        }
        // The one 4dp corner points toward the speaker's avatar. An own message gets a sharp
        // bottom-end corner; someone else's gets a sharp bottom-start corner. The 220dp cap minus
        // 24dp of horizontal padding leaves 196dp, so the 180dp image fits inside.
        Column(
            modifier = Modifier
                .widthIn(max = 220.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomStart = if (isMe) 16.dp else 4.dp,
                        bottomEnd = if (isMe) 4.dp else 16.dp,
                    )
                )
                .background(
                    if (isMe) Brush.linearGradient(listOf(PinkLight, Purple))
                    else SolidColor(Color.White),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Messages starting with "http" are shown as images
            if (content.startsWith("http")) {
                // `FillWidth` scales the image to the available width up to 180dp, and the height
                // is separately capped at 200dp.
                AsyncImage(
                    model = content,
                    contentDescription = "图",
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .widthIn(max = 180.dp)
                        .heightIn(max = 200.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )
                Spacer(Modifier.height(4.dp))
            } else {
                Text(
                    content,
                    color = if (isMe) Color.White else Ink,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                )
            }
            // The time aligns to the bubble edge on the speaker's side, with reduced-opacity white
            // so it reads against the gradient.
            Text(
                time,
                color = if (isMe) Color.White.copy(0.7f) else Muted,
                fontSize = 9.sp,
                modifier = Modifier
                    .align(if (isMe) Alignment.End else Alignment.Start)
                    .padding(top = 2.dp),
            )
        }
        if (isMe) {
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The user's own avatar comes from `myAvatar`, not from the message, and null
                // becomes an empty string before being passed on.
                SmartAvatar(
                    url = myAvatar ?: "",
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    fontSize = 15,
                )
                Spacer(Modifier.height(4.dp))
                // Unlike the nickname, this label has no `maxLines` limit, only the same 42dp
                // width cap.
                Text(
                    "我",
                    color = Muted,
                    fontSize = 9.sp,
                    modifier = Modifier.widthIn(max = 42.dp),
                )
            }
        }
    }
}
