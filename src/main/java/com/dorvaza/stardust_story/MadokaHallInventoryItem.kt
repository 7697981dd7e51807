/*
 * Immutable record of one inventory entry: identifiers, display text, stack count, equipment slot
 * and stats, and an optional effect.
 */
package com.dorvaza.stardust_story

/**
 * Only inventory_id, id, name and icon are required; the rest default to one unequipped, non-quest
 * item with zero stats.
 */
internal data class MadokaHallInventoryItem(
    val inventory_id: Int,
    val id: Int,
    val name: String,
    val icon: String,
    val rarity: String = "normal",
    val desc: String = "",
    val quantity: Int = 1,
    val is_equipment: Boolean = false,
    val equipped: Boolean = false,
    val slot: String? = null,
    val type: String? = null,
    val atk: Int = 0,
    val def: Int = 0,
    val hp: Int = 0,
    val mp: Int = 0,
    val matk: Int = 0,
    val spd: Int = 0,
    val mdef: Int = 0,
    val spirit: Int = 0,
    val enhanceLevel: Int = 0,
    val craftedAffixes: String? = null,
    val effect_type: String? = null,
    val effect_value: Int = 0,
    val is_quest_item: Boolean = false
)
