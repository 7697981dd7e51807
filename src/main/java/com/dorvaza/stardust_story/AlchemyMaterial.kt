/*
 * One material line with owned and count amounts and an enough flag, zero or false by default.
 */
package com.dorvaza.stardust_story

data class AlchemyMaterial(
    val name: String = "",
    val icon: String = "",
    val owned: Int = 0,
    val count: Int = 0,
    val enough: Boolean = false
)
