/*
 * Draws one square cell of an emoji grid from a list of key and value entries. The value is the
 * image model that Coil loads asynchronously, and the key is the text to insert. Tapping the cell
 * appends the key in square brackets to the shared input state, so key "smile" turns input "hi"
 * into "hi[smile]". The grid supplies the index, and the caller owns both the list and the input.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * 单个表情网格条目：表情图片，点击后将 "[关键词]" 追加到输入框。
 */
internal class EmojiGridItem(
    private val emojiList: List<Map.Entry<String, String>>,
    private val input: MutableState<String>,
) {

    @Composable
    operator fun invoke(
        gridScope: androidx.compose.foundation.lazy.grid.LazyGridItemScope,
        index: Int,
    ) {
        // The index must be within emojiList, so the grid's item count has to match
        // emojiList.size, or this throws IndexOutOfBoundsException.
        val emoji = emojiList[index]
            // aspectRatio(1f) keeps the cell square at any column width, and clipping before
            // background rounds the white fill.
            Box(
                modifier = androidx.compose.ui.Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .bouncyClickable(
                        onClick = {
                            // 表情网格项点击闭包：追加 "[关键词]"
                            input.value += "[${emoji.key}]"
                        }
                    ),
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                // A null contentDescription keeps the image unannounced, and the padding insets it
                // inside the tile.
                AsyncImage(
                    model = emoji.value,
                    contentDescription = null,
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxSize()
                        .padding(4.dp)
                )
            }
    }
}
