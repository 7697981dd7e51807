/*
 * Draws one community card: a 60dp rounded tile with the uploaded avatar, or else the entry's
 * emoji, and the bold name below it. The item is looked up by index in an untyped list and cast to
 * CommunityEntry. A tap goes through bouncyClickable to a remembered CommunityCardClick, which
 * writes to the state holders passed in. Because communityAvatars is read during composition, the
 * tile redraws when that map is replaced.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun LazyItemScope.CommunityEntryItem(
    items: List<Any?>,
    index: Int,
    onOpenMadokaHome: () -> Unit,
    showClHome: MutableState<Boolean>,
    showStarHome: MutableState<Boolean>,
    buildingEntry: MutableState<CommunityEntry?>,
    communityAvatars: MutableState<Map<String, String>>,
) {
    // Every value in items must be a CommunityEntry, or this cast throws.
    val entry = items[index] as CommunityEntry
    // The handler is rebuilt only when entry or the callback changes. The state holders are not
    // keys, so they must stay the same objects across recompositions.
    val onClick = remember(entry, onOpenMadokaHome) {
        CommunityCardClick(entry, onOpenMadokaHome, showClHome, showStarHome, buildingEntry)
    }
    Column(
        modifier = Modifier.bouncyClickable(0.9f, onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The shadow comes before the clip, which would cut it away. Clipping before the
        // background makes the fill follow the 21dp rounded shape, and the clip also trims the
        // avatar image.
        Box(
            modifier = Modifier
                .size(60.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(21.dp),
                    spotColor = purple.copy(alpha = 0.3f),
                )
                .clip(RoundedCornerShape(21.dp))
                .background(entry.bg),
            contentAlignment = Alignment.Center,
        ) {
            // Uploaded avatar if there is one, the community emoji otherwise
            val avatar = communityAvatars.value[entry.id] ?: ""
            // A missing map key and an empty string both lead to the emoji, because an id with no
            // upload gives "" here.
            if (avatar.isNotEmpty()) {
                AsyncImage(
                    model = avatar,
                    contentDescription = entry.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    text = entry.emoji,
                    fontSize = 26.sp,
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // A long name is kept to a single line.
        Text(
            text = entry.name,
            color = ink2,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
