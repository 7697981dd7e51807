/*
 * Renders the editor-recommendation section as one item of a lazy list: a title, a 12dp gap, then
 * a horizontally scrolling row with one card per BookEditor. Each card is a fixed-width column
 * holding a cover, a writer tag and a description, and tapping the cover reports that editor's id
 * through onBookClick.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.NovelListItemContent(
    onBookClick: (Int) -> Unit,
    editorsState: MutableState<List<BookEditor>>,
) {
    // Reading the state through a delegate subscribes this composable, so assigning a new list to
    // editorsState recomposes the row.
    val editors by editorsState

    //1.列表页的编辑推荐
    Column(
        modifier = Modifier.padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        //标题
        SectionTitle(
            title = "编辑推荐",
            modifier = Modifier.padding(horizontal = 22.dp)
        )

        Spacer(modifier = Modifier.height(12.dp))

        //横向滑书
        LazyRow(
            contentPadding = PaddingValues(horizontal = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            //遍历编辑推荐列表
            items(editors) { editor ->
                bookItems(editor = editor, onBookClick = onBookClick)
            }
        }

    }
}

/**
 * Width is fixed at 175dp, and the cover's aspect ratio of 0.65 (width over height) makes it about
 * 175 / 0.65 ≈ 269dp tall, so all cards line up in the row.
 */
@Composable
private fun bookItems(editor: BookEditor, onBookClick: (Int) -> Unit) {
    Column(
        modifier = Modifier.width(175.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        //封面卡
        StandardCard(
            modifier = Modifier.
            fillMaxWidth().aspectRatio(0.65f),
            contentColor = Color.White.copy(alpha = 0.95f),
            onClick = { onBookClick(editor.id) }

        ) { Image(resId = editor.imageResId) }

        //作家标签
        WriterTag(editor.imageResId)

        //描述文本
        EditorComments(BookDescription(editor.description))
    }
}
