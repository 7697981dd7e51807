/*
 * Renders one community post as a tappable card: an author header, an optional title, up to three
 * lines of body text, up to two images, up to two topic chips and an action row. The composable
 * holds no state of its own. Every visual toggle, such as the filled heart or star, is read from
 * the post on each recomposition. Each tap is reported to the caller through one of four
 * callbacks, so the caller must supply an updated post for likes or favourites to change on
 * screen.
 */
package com.dorvaza.stardust_story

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun CommunityPostCard(post: CommunityPost, onClick: () -> Unit, onLikeClick: () -> Unit, onFavClick: () -> Unit, onShareClick: () -> Unit) {
    // Modifier order matters here. The outer 22dp/6dp padding comes before the shadow and clip, so
    // it acts as a margin outside the white card and is not clickable. The inner 16dp padding
    // comes after bouncyClickable, so the whole card interior, padding included, responds to a tap
    // with onClick.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 6.dp).shadow(elevation = 6.dp, shape = RoundedCornerShape(24.dp), spotColor = purple.copy(alpha = 0.08f)).clip(RoundedCornerShape(24.dp)).background(Color.White).bouncyClickable(0.98f, onClick).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SmartAvatar(post.avatar, Modifier.size(38.dp).clip(RoundedCornerShape(13.dp)), Brush.linearGradient(colors = listOf(Color(0xFFD6C8FF), Color(0xFFA78BFA))), 16)
            Spacer(modifier = Modifier.width(10.dp))
            // The weight(1f) makes the name and time column take all leftover width, which pushes
            // the dots text against the card's end edge.
            Column(modifier = Modifier.weight(1f)) { Text(text = post.author, color = ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold); Text(text = post.time, color = muted, fontSize = 10.5.sp, fontWeight = FontWeight.Medium) }
            // The dots are plain text with no click handler of their own, so a tap on them falls
            // through to the card's onClick.
            Text(text = "···", color = Color(0xFFC4BFD6), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The title and its 6dp gap are skipped together when the title is empty, so untitled
        // posts start directly with the body text.
        if (post.title.isNotEmpty()) { Text(text = post.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp); Spacer(modifier = Modifier.height(6.dp)) }
        // The body is capped at three lines and truncated with an ellipsis; the full text is left
        // to whatever onClick opens.
        Text(text = post.content, color = ink2, fontSize = 13.sp, lineHeight = 20.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
        if (post.images.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            // A single image spans the full width at 140dp. With two or more images, only the
            // first two are drawn side by side at 110dp, splitting the width equally through
            // weight(1f), and any further images are not shown on the card.
            if (post.images.size == 1) { val imgModel = post.images[0]; AsyncImage(model = imgModel, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(16.dp))) }
            else { Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { post.images.take(2).forEach { imgModel -> AsyncImage(model = imgModel, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.weight(1f).height(110.dp).clip(RoundedCornerShape(16.dp))) } } }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Tags are rebuilt on every recomposition from the comma-separated topic string.
        val tags = mutableListOf<String>()
        val topic = post.topic
        // The literal string "null" is rejected both for the whole field and for each part.
        // Missing hashes are added and parts that already start with one are kept as they are. For
        // example, "a, #b,,null" yields #a and #b.
        if (!topic.isNullOrEmpty() && topic != "null") { for (part in topic.split(",")) { val trimmed = part.trim(); if (trimmed.isNotEmpty() && trimmed != "null") tags.add(if (trimmed.startsWith("#")) trimmed else "#$trimmed") } }
        // Without usable topics, fall back to a tag named after the post's community
        if (tags.isEmpty()) tags.add("#${when(post.community) { "madoka" -> "魔法少女小圆"; "clannad" -> "CLANNAD"; "planetaria" -> "星之梦"; else -> "星尘物语" }}")
        // Only the first two tags become chips, so a topic list of any length keeps the row to one
        // line of two chips at most.
        Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { tags.take(2).forEach { tag -> Box(modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFF2EFFC)).padding(horizontal = 8.dp, vertical = 4.dp)) { Text(text = tag, color = violet, fontSize = 10.5.sp, fontWeight = FontWeight.Bold) } } }
        Spacer(modifier = Modifier.height(12.dp))
        // SpaceBetween spreads the four actions evenly across the full width. The 10dp top padding
        // adds to the 12dp spacer above it.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // When the post is liked, the icon switches to the filled heart and both the icon and
            // the count turn pink. The count shown is post.likes as given, with no local
            // increment.
            Row(modifier = Modifier.bouncyClickable(0.85f, onLikeClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, contentDescription = "点赞", modifier = Modifier.size(16.dp), tint = if (post.isLiked) pink else muted); Spacer(modifier = Modifier.width(6.dp)); Text(text = "${post.likes}", color = if (post.isLiked) pink else muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
            // The comment action reuses the card's onClick rather than a separate callback, so
            // tapping it does the same thing as tapping the card.
            Row(modifier = Modifier.bouncyClickable(0.85f, onClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.Outlined.ChatBubbleOutline, contentDescription = "评论", modifier = Modifier.size(16.dp), tint = muted); Spacer(modifier = Modifier.width(6.dp)); Text(text = "${post.comments}", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
            // The favourite state swaps the star icon, changes the icon and label to the same
            // orange tint, and replaces the label text itself.
            Row(modifier = Modifier.bouncyClickable(0.85f, onFavClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = if (post.isFavorited) Icons.Filled.Star else Icons.Outlined.StarBorder, contentDescription = "收藏", modifier = Modifier.size(16.dp), tint = if (post.isFavorited) Color(0xFFFFB067) else muted); Spacer(modifier = Modifier.width(6.dp)); Text(text = if (post.isFavorited) "已藏" else "收藏", color = if (post.isFavorited) Color(0xFFFFB067) else muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
            // Share has no state of its own, so its icon and label are always muted and it only
            // forwards the tap to onShareClick.
            Row(modifier = Modifier.bouncyClickable(0.85f, onShareClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Icon(imageVector = Icons.Outlined.Share, contentDescription = "分享", modifier = Modifier.size(16.dp), tint = muted); Spacer(modifier = Modifier.width(6.dp)); Text(text = "分享", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
        }
    }
}
