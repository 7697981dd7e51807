/*
 * Renders the image at one position of a shared selection list as an 80 dp rounded thumbnail, with
 * a translucent round close button in its top-right corner. The thumbnail reads the same
 * MutableState that the button writes. Removing an entry therefore makes every observer of that
 * state recompose with the shorter list.
 */
package com.dorvaza.stardust_story

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Thumbnail of one selected image with a small button that removes it from the selection.
 */
@Suppress("unused")
internal class MadokaBattleSelectedImageItem(
    private val selectedImages: MutableState<List<Uri>>,
) {

    /**
     * The caller must pass an index in 0 until selectedImages.value.size, because the image lookup
     * below indexes the list directly and throws otherwise.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The clip comes before the background, so the tinted fill and the cropped image both keep
        // the 12 dp rounded corners.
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
                ),
        ) {
            // Crop scales the image to cover the whole square and cuts off the overflow, so images
            // of any aspect ratio fill the tile.
            AsyncImage(
                model = selectedImages.value[index],
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Once aligned to TopEnd, the negative x and positive y offsets pull the 20 dp button
            // 4 dp in from both the right and the top edges.
            Box(
                modifier = Modifier
                    .align(
                        alignment = Alignment.TopEnd,
                    )
                    .offset(
                        x = (-4).dp,
                        y = 4.dp,
                    )
                    .size(
                        size = 20.dp,
                    )
                    .clip(
                        shape = CircleShape,
                    )
                    .background(
                        color = Color.Black
                            .copy(
                                alpha = 0.5f,
                            ),
                    )
                    .clickable {
                        // The code edits a copy and then assigns it, because changing the list in
                        // place would not set the state and so would not trigger recomposition.
                        // For example, tapping index 1 of [a, b, c] leaves [a, c].
                        selectedImages.value = selectedImages.value
                            .toMutableList()
                            .apply {
                                removeAt(index)
                            }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The parent's contentAlignment centers the 14 dp icon inside the 20 dp circle,
                // which leaves a 3 dp margin on each side.
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "删除",
                    modifier = Modifier
                        .size(
                            size = 14.dp,
                        ),
                    tint = Color.White,
                )
            }
        }
    }
}
