/*
 * Immutable record of one guild dungeon.
 */
package com.dorvaza.stardust_story

data class MadokaGameGuildDungeon(
    val id: Int, val name: String, val icon: String,
    val tier: String, val status: String,
    val hp: Int, val maxHp: Int,
    val lockReason: String = "", val minMembers: Int = 1, val maxMembers: Int = 4
)
