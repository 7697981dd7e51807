/*
 * Builds a no-argument callback that makes the captured room the current room.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

internal class SetCurrentRoomAction(
    private val room: YcRoom,
    private val currentRoom: MutableState<YcRoom?>
) : () -> Unit {
    override fun invoke() {
        currentRoom.value = room
    }
}
