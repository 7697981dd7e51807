/*
 * Immutable unit record; mp and maxMp default to 0 and isEnemy to false.
 */
package com.dorvaza.stardust_story

internal data class MadokaGameUnit(
    val id: String,
    val name: String,
    val icon: String,
    val hp: Int,
    val maxHp: Int,
    val mp: Int = 0,
    val maxMp: Int = 0,
    val isEnemy: Boolean = false
)
