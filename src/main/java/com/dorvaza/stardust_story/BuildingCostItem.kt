/*
 * Holds one building cost line as plain defaulted values; enough is stored as given, never derived
 * from need and current.
 */
package com.dorvaza.stardust_story

internal data class BuildingCostItem(
    val itemId: Int = 0,
    val name: String = "",
    val icon: String = "",
    val need: Int = 0,
    val current: Int = 0,
    val enough: Boolean = false,
    val myHold: Int = 0
)
