/*
 * Draws one book card for a horizontal lazy list: a fixed 148dp-wide column holding a rounded
 * cover area, then the title and author. The caller passes the whole list plus an index, and the
 * card reads its book from that pair. Taps hand the book back to the caller through onBookClick.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun LazyItemScope.NovelListItemContent(
    items: List<BookEditor>,
    index: Int,
    onBookClick: (BookEditor) -> Unit,
) {
    // The index must lie inside items, or this lookup throws before anything is drawn.
    val book = items[index]
    // The width is fixed at 148dp, so the title and author lines below share that width, and the
    // whole card, text included, is one click target.
    Column(
        modifier = Modifier
            .width(148.dp)
            .bouncyClickable(onClick = { onBookClick(book) }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clipping comes before background so that the colour, the cover and the overlays are all
        // cut to the 20dp corners. Later children in this Box draw on top of earlier ones.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(186.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(book.bg),
        ) {
            // Show the cover image when present, otherwise the emoji placeholder
            if (book.coverPath != null) {
                // Crop scales the image to fill the whole 148 by 186 area and trims any overflow
                // instead of letterboxing it.
                AsyncImage(
                    model = book.coverPath,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    text = book.emoji,
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 46.sp,
                )
            }
            // With no align modifier, the badge pill sits at the top-start corner. The outer 9dp
            // padding insets the pill, and the inner padding spaces the text inside it.
            Box(
                modifier = Modifier
                    .padding(9.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = 0.92f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                Text(
                    text = book.badge,
                    color = Color(0xFF4A3C6E),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            // A score of 4.8 renders as "★ 4.8".
            Text(
                text = "★ " + book.score,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(9.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(9.dp))
        // The title is capped at one line with an ellipsis so that cards in the row keep the same
        // height.
        Text(
            text = book.title,
            color = Ink,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(3.dp))
        // The author has no line limit, so a long name wraps instead of being cut off.
        Text(
            text = book.author,
            color = Muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/*
 * Renders the editor-recommendation section as one item of a lazy list: a title, a 12dp gap, then
 * a horizontally scrolling row with one book card per BookEditor, and tapping a card reports that
 * editor's id through onBookClick.
 */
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
            items(editors.size) { index ->
                NovelListItemContent(editors, index) { onBookClick(it.id) }
            }
        }

    }
}
