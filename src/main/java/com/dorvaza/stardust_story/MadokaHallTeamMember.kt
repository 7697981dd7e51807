/*
 * Holds one team member's id, nickname and icon, and whether they are leader.
 */
package com.dorvaza.stardust_story

internal data class MadokaHallTeamMember(
    val memberId: Int,
    val nickname: String,
    val icon: String,
    val isLeader: Boolean,
)
