/*
 * Click on a team room card: applies to join the room and toasts the server's answer.
 */
package com.dorvaza.stardust_story

internal class MadokaHallTeamPageClickAction(
    private val state: MadokaHallState,
    private val room: MadokaHallTeamRoom,
) : () -> Unit {
    override fun invoke() {
        state.applyTeam(room.id) { _, message -> state.toast(message) }
    }
}
