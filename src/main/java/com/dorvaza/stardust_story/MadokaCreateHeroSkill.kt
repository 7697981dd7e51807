package com.dorvaza.stardust_story

/**
 * 英雄技能：图标、名称、描述
 */
internal data class MadokaCreateHeroSkill(
    val icon: String,
    val name: String,
    val description: String
)
