/*
 * Draws one supporter avatar inside a lazy list item. The item's index selects an entry from the
 * shared supporter list state, and the entry is shown as a 28dp circular badge. The badge shows
 * the supporter's image, or the first letter of the name when there is no image. Tapping the badge
 * stores that supporter in the card state. Both states are passed in from outside and shared with
 * the caller.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SupporterItemContent(
    private val supportersState: androidx.compose.runtime.MutableState<List<CcSupporter>>,
    private val cardUser: androidx.compose.runtime.MutableState<CcSupporter?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val supporters = supportersState.value
        // The index must be inside the current list, or the lookup throws; reading the state's
        // value during composition redraws the item when the list changes.
        val sup = supporters[index]
        Box(
            modifier = Modifier
                .size(28.dp)
                .shadow(2.dp, CircleShape, spotColor = Color.Black.copy(alpha = 0.06f))
                .clip(CircleShape)
                .background(Color(0xFFEEEAE6))
                .border(2.dp, Color.White, CircleShape)
                .bouncyClickable(0.85f) { cardUser.value = sup },
            contentAlignment = Alignment.Center
        ) {
            if (sup.avatarUrl.isNotEmpty()) {
                coil.compose.AsyncImage(
                    model = sup.avatarUrl,
                    contentDescription = sup.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )
            } else {
                // A name "Mia" shows "M"; an empty name shows nothing.
                Text(text = sup.name.take(1), fontSize = 12.sp)
            }
        }
    }
}
