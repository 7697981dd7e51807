package com.dorvaza.stardust_story

/** 建筑条目 */
internal data class MadokaGameGuildBuilding(
    val key: String = "",
    val type: String = "",
    val name: String = "",
    val icon: String = "",
    val description: String = "",
    val maxLevel: Int = 0,
    val currentLevel: Int = 0,
    val isUpgrading: Boolean = false,
    val nextLevel: Int = 0,
    val nextDisplay: String = "",
    val nextEffects: List<BuildingEffectItem> = emptyList(),
    val currentEffects: List<BuildingEffectItem> = emptyList(),
    val upgradeTime: Int = 0,
    val costs: List<BuildingCostItem> = emptyList(),
    val conditions: List<BuildingConditionItem> = emptyList(),
    val conditionsOk: Boolean = true,
    val canUpgrade: Boolean = false,
    val blockReason: String = ""
)
