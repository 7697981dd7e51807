/*
 * Record pairing a condition's label and ok flag with current and needed counts.
 */
package com.dorvaza.stardust_story

data class BuildingConditionItem(
    val label: String = "",
    val ok: Boolean = false,
    val current: Int = 0,
    val need: Int = 0
)
