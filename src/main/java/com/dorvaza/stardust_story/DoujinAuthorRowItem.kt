/*
 * Shows the authors as a full-width horizontal lazy row, spaced 14 dp apart, inside one cell of an
 * enclosing lazy grid, and passes the author list and profile author states on to the per-item
 * builders.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DoujinAuthorRowItem(
    private val djAuthorList: MutableState<List<DjAuthor>>,
    private val profileAuthor: MutableState<DjAuthor?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        LazyRow(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Reading the list once means the item count, the content-type lookup and the content
            // builder all index the same list, and the state read recomposes the row when the list
            // is replaced.
            val authorList = djAuthorList.value
            // A null key makes the row identify items by index.
            items(authorList.size,
                null,
                DoujinAuthorContentType(
                    { _: DjAuthor -> null },
                    authorList
                ),
                DoujinAuthorContent(authorList, profileAuthor)
            )
        }
    }
}
