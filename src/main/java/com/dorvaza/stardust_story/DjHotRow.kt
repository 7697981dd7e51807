/*
 * Lists at most the first three hot works in a horizontal row, giving each card a one-based rank
 * and an action that stores it into detailWork.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DjHotRow(
    private val djHot: MutableState<List<DjWork>>,
    private val detailWork: MutableState<DjWork?>,
) {
    @Suppress("unused")
    @Composable
    operator fun LazyGridItemScope.invoke() {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // Only the top three hot works are shown
            val hot = djHot.value.take(3)
            items(count = hot.size, contentType = NullContentType) { index ->
                val item = hot[index]
                // The rank comes from the first equal work in the full list, so for [a, b, a] the
                // third card shows 1. Keying remember on the work keeps one action per card until
                // the work changes.
                DjHotCard(item, djHot.value.indexOf(item) + 1, remember(item) {
                    OpenDetailAction(item, detailWork)
                })
            }
        }
    }
}
