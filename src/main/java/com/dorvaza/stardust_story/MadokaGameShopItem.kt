/*
 * Immutable shop entry record; isSurprise defaults to false and unitSize to 1 when omitted.
 */
package com.dorvaza.stardust_story

internal data class MadokaGameShopItem(
    val id: Int,
    val name: String,
    val icon: String,
    val price: Int,
    val stock: Int,
    val maxBuy: Int,
    val bought: Int,
    val rarity: String,
    val isSurprise: Boolean = false,
    val unitSize: Int = 1
)
