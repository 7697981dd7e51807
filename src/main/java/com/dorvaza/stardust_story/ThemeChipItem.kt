/*
 * Draws one theme filter chip from a list entry. The chip is selected when its value equals the
 * current theme filter, and clicking it sets that filter.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.ThemeChipItem(
  index: Int,
  items: List<Any?>,
  fTheme: MutableState<String>,
) {
  val s = items[index] as String
  // The "all" chip maps to an empty filter value
  val v = if (s == "全部") "" else s
  val isSel = fTheme.value == v
  // Keying remember on v keeps the same click lambda while the value is unchanged.
  CmChip(s, isSel, remember(v) { { fTheme.value = v } })
}
