/*
 * Builds a no-argument callback that marks the captured room as the one being booked.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

// 选中要预约的房间，并重置角色选择
internal class JoinRoomAndResetRole(
    private val room: YcRoom,
    private val joinRoom: MutableState<YcRoom?>,
    private val pickingRole: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        joinRoom.value = room
        // Resetting to -1 keeps a role picked for an earlier room from carrying over.
        pickingRole.value = -1
    }
}
