/*
 * Immutable record of one guild member, with role, level, online flag and contrib.
 */
package com.dorvaza.stardust_story

data class MadokaGameGuildMember(
    val id: Int, val name: String, val icon: String,
    val role: String, val level: Int, val online: Boolean, val contrib: Int
)
