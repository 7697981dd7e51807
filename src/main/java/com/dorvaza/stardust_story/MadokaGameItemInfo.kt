/*
 * Immutable data-class record describing one inventory item.
 */
package com.dorvaza.stardust_story

data class MadokaGameItemInfo(
    val id: Int = 0,
    val inventoryId: Int = 0,  // 背包 instance id
    val category: String,
    val name: String,
    val icon: String,
    val rarity: String,
    val desc: String,
    val stats: String,
    val equipped: Boolean = false,
    val qty: Int = 1,
    val isQuest: Boolean = false  // 任务道具
)
