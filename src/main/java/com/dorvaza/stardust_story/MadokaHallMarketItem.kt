package com.dorvaza.stardust_story

/** 枫华命途大厅：市场商品 */
data class MadokaHallMarketItem(
    val id: Int,
    val itemId: Int,
    val name: String,
    val icon: String,
    val rarity: String,
    val price: Int,
    val qty: Int,
    val seller: String,
    val sellerUserId: Int,
    val desc: String,
    val type: String = "other",
    val enhanceLevel: Int = 0,
    val craftedAffixes: String? = null,
    val atk: Int = 0,
    val def: Int = 0,
    val hp: Int = 0,
    val mp: Int = 0,
    val matk: Int = 0,
    val spd: Int = 0,
    val mdef: Int = 0,
    val spirit: Int = 0,
    val effectType: String? = null,
    val effectValue: Int = 0
)
