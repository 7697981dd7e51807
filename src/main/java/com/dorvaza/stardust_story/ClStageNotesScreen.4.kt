/*
 * Draws one note as a white rounded card: a title with a tag pill, an author row with an avatar, a
 * two-line content preview, up to three images, a divider, and then the like count, comment count
 * and time. The card keeps no state of its own. Everything it shows comes from the SnNote passed
 * in. Taps go out through onClick for the card and onLike for the heart, so the caller owns the
 * liked flag and the like count and must pass an updated note before either changes on screen.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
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

/**
 * File-private palette shared by the text, the avatar circle and the divider, so changing a value
 * here affects only this card.
 */
private val SnPinkSoft = Color(0xFFFADBD8)

private val SnInk = Color(0xFF4A3D3A)

private val SnInk2 = Color(0xFF8A7A72)

private val SnMuted = Color(0xFFB8A8A0)

private val SnLine = Color(0xFFF0E8E2)

@Composable
private fun SnNoteCard(note: SnNote, onClick: () -> Unit, onLike: () -> Unit) {
  // The result of snTag supplies the bg, fg, emoji and label fields that the tag pill below reads.
  val t = snTag(note.tag)
  // Modifier order matters here. The shadow comes before the clip so it is drawn outside the
  // rounded shape. The clip comes before the background so the white fill gets rounded corners.
  // The click comes before the padding so the padded edge also responds to taps.
  Column(
    modifier = Modifier.fillMaxWidth()
      .shadow(
        elevation = 6.dp,
        shape = RoundedCornerShape(18.dp),
        spotColor = Color(0xFFC89678).copy(alpha = 0.35f)
      )
      .clip(RoundedCornerShape(18.dp))
      .background(Color.White)
      .bouncyClickable(pressScale = 0.985f, onClick = { onClick() })
      .padding(14.dp)
  ) {
    // Title + tag
    Row(verticalAlignment = Alignment.Top) {
      // The weight lets the title take whatever width the pill leaves, so a long title wraps
      // instead of pushing the pill off the row.
      Text(
        note.title,
        color = SnInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 20.sp,
        modifier = Modifier.weight(1f)
      )
      Spacer(Modifier.width(8.dp))
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(30.dp))
          .background(t.bg)
          .padding(horizontal = 8.dp, vertical = 3.dp)
      ) {
        // The pill text is the emoji and the label joined by one space.
        Text(t.emoji + " " + t.label, color = t.fg, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold)
      }
    }
    Spacer(Modifier.height(9.dp))

    // Author
    Row(verticalAlignment = Alignment.CenterVertically) {
      // RoundedCornerShape(50) is a percentage, which turns the 18dp box into a circle.
      Box(
        modifier = Modifier
          .size(18.dp)
          .clip(RoundedCornerShape(50))
          .background(SnPinkSoft),
        contentAlignment = Alignment.Center
      ) {
        // Avatar: 支持 URL 或 emoji 回退
        if (note.avatar.startsWith("http")) {
          // Any avatar starting with "http", https included, is loaded as an image and cropped to
          // fill the circle.
          AsyncImage(
            model = note.avatar,
            contentDescription = note.author,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
          )
        } else {
          // An empty avatar falls back to the first character of the author, so author "Lin" shows
          // "L".
          Text(note.avatar.ifEmpty { note.author.take(1) }, fontSize = 10.sp)
        }
      }
      Spacer(Modifier.width(6.dp))
      Text(
        note.author + " · " + note.time,
        color = SnMuted,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold
      )
    }
    Spacer(Modifier.height(8.dp))

    // Content preview
    Text(
      note.content,
      color = SnInk2,
      fontSize = 12.sp,
      lineHeight = 20.sp,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis
    )

    // Image gallery || image placeholders
    if (note.images.isNotEmpty()) {
      // This gap sits inside the check, so a note without images adds no extra space.
      Spacer(Modifier.height(8.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        // Only the first three images are shown, and any beyond that are dropped. Each tile takes
        // an equal weighted share, so two images split the width in half. The gradient stays
        // visible behind a tile until its image draws.
        note.images.take(3).forEach { img ->
          Box(
            modifier = Modifier.weight(1f).height(64.dp)
              .clip(RoundedCornerShape(10.dp))
              .background(Brush.linearGradient(listOf(Color(0xFFFBE9EE), Color(0xFFEFE7FA))))
          ) {
            AsyncImage(
              model = img,
              contentDescription = null,
              modifier = Modifier.fillMaxSize(),
              contentScale = ContentScale.Crop
            )
          }
        }
      }
    }
    // This gap follows the preview whether or not any images were shown.
    Spacer(Modifier.height(10.dp))

    // Divider
    Box(Modifier.fillMaxWidth().height(1.dp).background(SnLine))
    Spacer(Modifier.height(9.dp))

    // Stats
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Likes
      Icon(
        if (note.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = "点赞",
        modifier = Modifier.size(13.dp).bouncyClickable(pressScale = 0.85f, onClick = { onLike() }),
        tint = if (note.liked) Color(0xFFE05C6E) else SnMuted
      )
      Spacer(Modifier.width(4.dp))
      // The count is printed exactly as stored in the note, so a tap on the heart does not change
      // it here.
      Text(note.likes.toString(), color = SnMuted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
      Spacer(Modifier.width(14.dp))
      // Comment
      Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "评论", modifier = Modifier.size(13.dp), tint = SnMuted)
      Spacer(Modifier.width(4.dp))
      Text(note.cmts.toString(), color = SnMuted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
      // The weighted spacer pushes the time to the right edge of the stats row.
      Spacer(Modifier.weight(1f))
      Text(note.time, color = SnMuted, fontSize = 10.sp)
    }
  }
}
