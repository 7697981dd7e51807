/*
 * Avatar that loads the image when the string is an http(s) URL, and otherwise draws the string
 * itself (an emoji or an initial) centred on the fallback gradient.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun SmartAvatar(
    url: String?,
    modifier: Modifier = Modifier,
    fallbackBrush: Brush = Brush.linearGradient(listOf(pinkLight, purple)),
    fontSize: Int = 16
) {
    Box(modifier = modifier.background(fallbackBrush), contentAlignment = Alignment.Center) {
        if (url != null && url.startsWith("http")) {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(url.orEmpty(), color = Color.White, fontSize = fontSize.sp)
        }
    }
}
