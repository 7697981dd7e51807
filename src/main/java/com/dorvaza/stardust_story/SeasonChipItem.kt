/*
 * Draws one season filter chip from a list entry. The chip is selected when its value equals the
 * current season filter, and clicking it sets that filter.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.SeasonChipItem(
  index: Int,
  items: List<Any?>,
  fSeason: MutableState<String>,
) {
  val s = items[index] as String
  // The "all" chip maps to an empty filter value
  val v = if (s == "全部") "" else s
  val isSel = fSeason.value == v
  // Keying remember on v keeps the same click lambda while the value is unchanged.
  CmChip(s, isSel, remember(v) { { fSeason.value = v } })
}
