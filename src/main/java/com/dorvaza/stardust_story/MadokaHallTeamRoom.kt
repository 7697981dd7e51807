/*
 * Describes a team room with its leader, member count and maximum; full defaults to false.
 */
package com.dorvaza.stardust_story

internal data class MadokaHallTeamRoom(
    val id: Int,
    val leader: String,
    val icon: String,
    val count: Int,
    val max: Int,
    val title: String,
    val desc: String,
    val full: Boolean = false,
)
