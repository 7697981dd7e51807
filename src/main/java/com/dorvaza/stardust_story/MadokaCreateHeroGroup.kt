package com.dorvaza.stardust_story

/**
 * 序号组（按组分）
 */
internal data class MadokaCreateHeroGroup(
    val group_index: Int,
    val name: String,
    val characters: List<MadokaCreateHero>
)
