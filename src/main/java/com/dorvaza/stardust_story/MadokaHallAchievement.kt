/*
 * Immutable achievement record needing only name, icon and rarity; tier defaults to 1, progress to
 * 0.
 */
package com.dorvaza.stardust_story

data class MadokaHallAchievement(
    val name: String, val icon: String, val rarity: String, val tier: Int = 1,
    val date: String = "", val category: String = "", val exclusive: Boolean = false,
    val locked: Boolean = false, val progress: Int = 0
)
