/*
 * Draws one square emoji cell in a lazy grid. The entry's value is loaded as the image, and
 * tapping the cell appends a bracketed tag made from the entry's key to the shared input text.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class EmojiItem(
    private val emojiList: List<Map.Entry<String, String>>,
    private val inputText: MutableState<String>
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // The index must lie within emojiList, or the lookup throws.
        val entry = emojiList[index]
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .clickable {
                    // For key "smile", the text "hi" becomes "hi[smile]". The tag is always added
                    // at the end of the text, never at a cursor position.
                    val emojiTag = "[${entry.key}]"
                    inputText.value = inputText.value + emojiTag
                },
            contentAlignment = Alignment.Center
        ) {
            // The entry's value is the image source, and the padding keeps the picture inside the
            // rounded cell.
            AsyncImage(
                model = entry.value,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp)
            )
        }
    }
}
