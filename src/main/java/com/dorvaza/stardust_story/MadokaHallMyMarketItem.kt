package com.dorvaza.stardust_story

/** 我的寄售：数据结构 */
data class MadokaHallMyMarketItem(
    val id: Int,
    val name: String,
    val icon: String,
    val rarity: String,
    val price: Int,
    val qty: Int
)
