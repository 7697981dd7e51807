/*
 * Renders an 80 dp bordered, rounded tile with a plus icon that starts the given image picker when
 * tapped. The tile holds no state of its own. The chosen Uris come back through the result
 * callback that was registered with the launcher, so this class only triggers the pick.
 */
package com.dorvaza.stardust_story

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Tile that opens the image picker to add more images.
 */
@Suppress("unused")
internal class MadokaBattleAddImageItem(
    private val imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The border uses the same 12 dp rounded shape as the clip, so the outline follows the
        // clipped corners.
        Box(
            modifier = Modifier
                .size(
                    size = 80.dp,
                )
                .clip(
                    shape = RoundedCornerShape(
                        size = 12.dp,
                    ),
                )
                .background(
                    color = Color(
                        color = 0xFFF5F2FB,
                    ),
                )
                .border(
                    width = 1.dp,
                    color = Color(
                        color = 0xFFD4C8E8,
                    ),
                    shape = RoundedCornerShape(
                        size = 12.dp,
                    ),
                )
                .clickable {
                    imagePicker.launch("image/*")
                },
            contentAlignment = Alignment.Center,
        ) {
            // The Box's contentAlignment centers the icon, and its label serves as the
            // accessibility description.
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = "添加",
                modifier = Modifier
                    .size(
                        size = 24.dp,
                    ),
                tint = Muted,
            )
        }
    }
}
