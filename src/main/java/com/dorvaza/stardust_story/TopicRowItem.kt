/*
 * Draws a horizontally scrolling strip of topic chips for use inside a lazy list item. The
 * selected topic lives in a shared MutableState string: each chip compares its own label with it
 * to choose its look, and a click writes its label back, so every chip recomposes with the new
 * choice. A fixed leading chip comes first, followed by one chip per entry of topicList.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun LazyItemScope.topicAllContent(selectedTopic: MutableState<String>) {
  // Selected exactly when the state holds this same fixed string, so it and a topic chip are both
  // highlighted only if a topic equals that string.
  TopicChip("全部", selectedTopic.value == "全部", onClick = { selectedTopic.value = "全部" })
}

// Horizontal row of topic filter chips; the selected one is highlighted
@Composable
private fun LazyItemScope.TopicRow(
  selectedTopic: MutableState<String>,
  topicList: MutableState<List<String>>
) {
  LazyRow(
    contentPadding = PaddingValues(horizontal = 22.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    item { topicAllContent(selectedTopic) }
    // Chips are keyed by position, one per current topic, and each label is shown with a leading
    // #.
    items(topicList.value) { topic ->
      val isSelected = selectedTopic.value == topic
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(13.dp))
          .background(
            if (isSelected) Brush.linearGradient(listOf(PinkLight, Purple))
            else SolidColor(Color.White)
          )
          .shadow(
            if (isSelected) 6.dp else 0.dp,
            RoundedCornerShape(13.dp),
            spotColor = Purple.copy(alpha = 0.5f)
          )
          .bouncyClickable(onClick = { selectedTopic.value = topic })
          .padding(horizontal = 14.dp, vertical = 7.dp)
      ) {
        Text(
          "#$topic",
          color = if (isSelected) Color.White else Ink2,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold
        )
      }
    }
  }
}

/*
 * Shows the topics in topicsState as a horizontal lazy row with 22dp side padding and 8dp gaps,
 * building each item with TopicItem from the same two states.
 */
@Composable
internal fun LazyItemScope.TopicRowItem(
    topicsState: MutableState<List<JSONObject>>,
    randomJumpPostState: MutableState<Pair<Int, String>?>
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The count comes from topicsState.value at each composition, so assigning a new list
        // changes how many items the row holds.
        items(count = topicsState.value.size) { with(TopicItem(topicsState, randomJumpPostState)) { Content(it) } }
    }
}
