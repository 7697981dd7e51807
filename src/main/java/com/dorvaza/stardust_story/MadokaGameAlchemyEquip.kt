package com.dorvaza.stardust_story

// ================ 炼金工坊数据 ================

internal data class MadokaGameAlchemyEquip(
    val id: Int, val name: String, val icon: String,
    val enhanceLevel: Int, val rarity: String, val rarityName: String,
    val stats: Map<String, Int>, val affixes: List<String>,
    val nextPoints: Int, val successRate: Int, val craftTime: Int,
    val materials: List<MadokaGameAlchemyMaterial>
)
