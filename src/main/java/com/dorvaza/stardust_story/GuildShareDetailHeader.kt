/*
 * The top of a club share's detail sheet: the author's avatar, name and time, the share's text and
 * its image when there is one, then the heading of the comments below.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Builds the header from plain strings and reads only comments.value from state, so the heading
 * recomposes as comments load. The number counts the top-level items in that list, not their
 * nested replies: with two pages of 10 main comments loaded, it reads 20.
 */
@Composable
fun GuildShareDetailHeader(
    content: String,
    imageUrl: String,
    avatar: String,
    author: String,
    time: String,
    comments: MutableState<List<GuildComment>>
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar is a 36dp square. Clipping it to 12dp corners makes a rounded square
            // rather than a circle.
            SmartAvatar(avatar, Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)), fontSize = 16)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(author, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(time, color = muted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(content, color = ink, fontSize = 14.sp, lineHeight = 20.sp)
        // The spacer sits inside the check, so a share without an image leaves no 8dp gap between
        // the text and the comment heading.
        if (imageUrl.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // FillWidth scales the image to the full column width, and heightIn holds a tall image
            // to at most 240dp. The clip rounds the corners of the final box.
            AsyncImage(model = imageUrl, contentDescription = "分享图片", contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)))
        }
        Spacer(Modifier.height(16.dp))
        // The heading is the last element, and the comment rows themselves come after this header.
        Text("评论 ${comments.value.size}", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
