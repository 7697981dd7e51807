/*
 * Draws one tappable photo card: a white rounded frame, tilted by the caller's angle, holding a
 * fixed-height picture area above a short caption. The picture area loads the photo's URL with
 * Coil's AsyncImage, or shows the photo's emoji centred on a pastel gradient when the URL is
 * empty. The card reads only the GdPhoto passed in and forwards taps to onClick.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Muted caption colour, used only by the caption text in this file.
 */
private val GdInk2 = Color(0xFF8A7A72)

// Polaroid photo card: a rotated, shadowed frame with the photo or its emoji
// placeholder and a caption underneath.
@Composable
private fun GdPolaroidCard(
    photo: GdPhoto,
    rotation: Float,
    onClick: () -> Unit,
) {
    // Rotation comes first so the shadow, clip and tap area all tilt with the frame. The shadow
    // sits before the clip so clipping does not cut it away. Padding skips the bottom because the
    // caption's own vertical padding forms the bottom margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .rotate(rotation)
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(6.dp),
                spotColor = Color(0xFFC89678).copy(alpha = 0.6f),
            )
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
            .bouncyClickable(0.97f) { onClick() }
            .padding(start = 7.dp, top = 7.dp, end = 7.dp),
    ) {
        // The gradient shows behind the emoji, and anywhere the image has not drawn.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    Brush.linearGradient(listOf(Color(0xFFFBE9EE), Color(0xFFEFE7FA)))
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only an empty string selects the emoji. A non-empty but unreachable URL still goes
            // to AsyncImage.
            if (photo.imageUrl.isNotEmpty()) {
                // Crop fills the 150dp box and trims whatever does not fit its aspect ratio. The
                // caption text doubles as the accessibility description.
                AsyncImage(
                    model = photo.imageUrl,
                    contentDescription = photo.cap,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = photo.emoji, fontSize = 26.sp)
                }
            }
        }
        // For example, author "Class 3" and cap "Last day" give "Class 3 · Last day". Anything
        // past two lines ends in an ellipsis.
        Text(
            text = "${photo.author} · ${photo.cap}",
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 7.dp),
            color = GdInk2,
            fontSize = 10.5.sp,
            lineHeight = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
