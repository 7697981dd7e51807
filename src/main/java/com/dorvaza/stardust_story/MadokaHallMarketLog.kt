package com.dorvaza.stardust_story

/** 抽成记录 */
data class MadokaHallMarketLog(
    val buyer: String,
    val item: String,
    val qty: Int,
    val total: Int,
    val fee: Int,
    val net: Int,
    val time: String
)
