/*
 * Builds a no-argument callback that stores the captured room as the current room, so its stage
 * opens for watching (去围观).
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

internal class WatchRoomAction(
    private val room: YcRoom,
    private val currentRoom: MutableState<YcRoom?>
) : () -> Unit {
    override fun invoke() {
        currentRoom.value = room
    }
}
