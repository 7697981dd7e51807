package com.dorvaza.stardust_story

/**
 * 英雄选择
 */
internal data class MadokaCreateHero(
    val id: Int,
    val name: String,
    val icon: String,
    val description: String,
    val stats: MadokaCreateHeroStats,
    val skills: List<MadokaCreateHeroSkill>
)
