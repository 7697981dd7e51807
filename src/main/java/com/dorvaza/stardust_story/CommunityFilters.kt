/*
 * Topic filter row of the community screen: the "全部" chip, which clears the filter, then one chip
 * per topic. Every chip writes the shared selectedTopic holder.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
fun CommunityFilters(topics: List<String>, selectedTopic: MutableState<String>) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { CommunityAllTopicChip(selectedTopic)(this) }
        items(topics) { topic ->
            TopicChip("#$topic", selectedTopic.value == topic, CommunityTopicSelectAction(topic, selectedTopic))
        }
    }
}
