/*
 * Immutable snapshot of one inventory item, combining its display fields, stat rows and affixes
 * with the recipe figures, gold cost, materials and block reasons.
 */
package com.dorvaza.stardust_story

/**
 * Every field has a default, so an empty instance has rarity "normal", craftTime 10 and canEnhance
 * false.
 */
data class AlchemyDetail(
    val inventoryId: Int = 0,
    val name: String = "",
    val icon: String = "",
    val rarity: String = "normal",
    val enhanceLevel: Int = 0,
    val locked: Boolean = false,
    val stats: List<AlchemyStatRow> = emptyList(),
    val affixes: List<AlchemyAffix> = emptyList(),
    val nextPoints: Int = 0,
    val maxLevel: Boolean = false,
    val recipeId: Int = 0,
    val successRate: Int = 0,
    val proficiencyGain: Int = 0,
    val craftTime: Int = 10,
    val goldCost: Int = 0,
    val canEnhance: Boolean = false,
    val blockReasons: List<String> = emptyList(),
    val materials: List<AlchemyMaterial> = emptyList()
)
