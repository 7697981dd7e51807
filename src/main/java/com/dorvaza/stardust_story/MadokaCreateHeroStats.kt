package com.dorvaza.stardust_story

/**
 * 英雄属性：生命/魔力/攻击/防御/速度/魔攻/魔防/精神
 */
internal data class MadokaCreateHeroStats(
    val hp: Int,
    val mp: Int,
    val atk: Int,
    val def: Int,
    val spd: Int,
    val matk: Int = 0,
    val mdef: Int = 0,
    val spirit: Int = 0
)
