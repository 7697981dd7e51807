/*
 * Record of shop and item ids with name, icon, price and stock.
 */
package com.dorvaza.stardust_story

data class ShopItemInfo(val shopId: Int, val itemId: Int, val name: String, val icon: String, val price: Int, val stock: Int)
