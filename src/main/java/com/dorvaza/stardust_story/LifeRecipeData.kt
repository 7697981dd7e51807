package com.dorvaza.stardust_story

// ── 生活技能：配方 ──
internal data class LifeRecipeData(
        val id: Int = 0,
        val name: String = "",
        val icon: String = "",
        val desc: String = "",
        val outputName: String = "",
        val outputIcon: String = "",
        val outputCount: Int = 0,
        val outputRarity: String = "normal",
        val requiredLevel: Int = 1,
        val baseSuccessRate: Int = 0,
        val finalSuccessRate: Int = 0,
        val proficiencyGain: Int = 0,
        val craftTime: Int = 10,
        val goldCost: Int = 0,
        val canCraft: Boolean = false,
        val blockReasons: List<String> = emptyList(),
        val materials: List<LifeRecipeMaterial> = emptyList(),
)
