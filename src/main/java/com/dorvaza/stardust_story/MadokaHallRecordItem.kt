/*
 * Draws the record page's tab row with two tabs side by side, achievements under key "ach" and
 * timeline under "tl". Each tab gets the hall state and a click handler that stores its key
 * through recordTab, so the selected tab lives in the state.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ==========================================
// 记录页：成就墙 / 时间线 页签切换
// ==========================================
@Composable
internal fun LazyItemScope.MadokaHallRecordItem(
    state: MadokaHallState
) {
    // Top alignment keeps both tabs pinned to the row's top edge when their heights differ.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        MadokaHallRecordTab(
            "🏆 成就墙",
            "ach",
            state,
            { state.recordTab = "ach" }
        )

        MadokaHallRecordTab(
            "📜 时间线",
            "tl",
            state,
            { state.recordTab = "tl" }
        )
    }
}
