/*
 * Immutable equipment slot entry; enh defaults to 0 when omitted.
 */
package com.dorvaza.stardust_story

internal data class MadokaHallEquipSlot(
    val slot: String, val name: String, val icon: String, val rarity: String, val enh: Int = 0
)
