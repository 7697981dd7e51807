package com.dorvaza.stardust_story

// Skill the player has learned, with its equipped and hero-exclusive flags
internal data class LearnedSkillData(
    val id: Int = 0, val name: String = "", val icon: String = "", val description: String = "", val currentLevel: Int = 1, val isEquipped: Boolean = false, val isHeroExclusive: Boolean = false, val heroName: String = ""
)
