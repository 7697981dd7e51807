/*
 * Draws the team card for the room at index, which must lie within items, and gives it a
 * remembered click action.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// ==================== 队伍卡片 ====================

internal class MadokaHallTeamItemContent(
    private val items: List<MadokaHallTeamRoom>,
    private val state: MadokaHallState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val room = items[index]
        // Keyed on state and room, so the action is rebuilt only when either of them changes.
        val clickAction = remember(state, room) {
            MadokaHallTeamPageClickAction(state = state, room = room)
        }
        MadokaHallTeamCard(
            room = room,
            onClick = clickAction,
        )
    }
}
