/*
 * Holds one stat row with a name, icon and three integer values; every field defaults to empty or
 * zero, so an empty AlchemyStatRow() call is valid.
 */
package com.dorvaza.stardust_story

data class AlchemyStatRow(
    val name: String = "",
    val icon: String = "",
    val base: Int = 0,
    val enhance: Int = 0,
    val final: Int = 0
)
