/*
 * Immutable skill record; every field has a default, so it can be built with no arguments, and
 * materials lists MadokaGameSkillMaterial entries.
 */
package com.dorvaza.stardust_story

internal data class MadokaGameSkillInfo(
    val skillId: Int = 0, val icon: String = "", val name: String = "", val type: String = "",
    val desc: String = "", val level: Int = 1, val mpCost: Int = 0, val valueStr: String = "",
    val nextValueStr: String = "", val goldCost: Int = 0, val expCost: Int = 0,
    val playerLevelRequired: Int = 0, val materials: List<MadokaGameSkillMaterial> = emptyList(),
    val maxLevel: Boolean = false, val canUpgrade: Boolean = false
)
