/*
 * Renders one lazy-list item with two equal-width tabs. The shared currentTab state holds the
 * selected key, "board" or "posts", and a click writes that key so both tabs recompose with the
 * new selection.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 角色详情 - 留言板/帖子切换Tab
 */
internal class MadokaCharacterDetailTabs(
    private val currentTab: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A tab shows as selected only on an exact key match, so any other state value leaves
            // both tabs unselected.
            MadokaCharTab("💬 留言板", currentTab.value == "board", Modifier.weight(1f)) { currentTab.value = "board" }
            MadokaCharTab("📝 帖子", currentTab.value == "posts", Modifier.weight(1f)) { currentTab.value = "posts" }
        }
    }
}
