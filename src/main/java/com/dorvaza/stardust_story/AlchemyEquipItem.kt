/*
 * Immutable list entry for one inventory item, holding the same display fields that lead
 * AlchemyDetail.
 */
package com.dorvaza.stardust_story

data class AlchemyEquipItem(
    val inventoryId: Int = 0,
    val name: String = "",
    val icon: String = "",
    val rarity: String = "normal",
    val enhanceLevel: Int = 0,
    val locked: Boolean = false
)
