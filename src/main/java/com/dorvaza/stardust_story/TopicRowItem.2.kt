/*
 * Shows the topics in topicsState as a horizontal lazy row with 22dp side padding and 8dp gaps,
 * building each item with TopicItemContent from the same two states.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun LazyItemScope.TopicRowItem(
    topicsState: MutableState<List<JSONObject>>,
    randomJumpPostState: MutableState<Pair<Int, String>?>
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The count comes from topicsState.value at each composition, so assigning a new list
        // changes how many items the row holds.
        items(
            count = topicsState.value.size,
            itemContent = TopicItemContent(topicsState, randomJumpPostState)
        )
    }
}
