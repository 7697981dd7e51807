/*
 * A game icon at the given size: an image when the icon is an image address or file name, else
 * the icon text itself (an emoji) scaled to fit.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage

@Composable
fun GameMapIcon(icon: String, size: Dp) {
    if (icon.startsWith("http") || icon.contains(".png") || icon.contains(".jpg") || icon.contains(".webp")) {
        AsyncImage(model = icon, contentDescription = null, modifier = Modifier.size(size))
    } else {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Text(icon, fontSize = with(LocalDensity.current) { (size * 0.75f).toSp() })
        }
    }
}
