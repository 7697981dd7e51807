/*
 * Holds one building effect entry; every field has a default, so a no-argument instance is valid.
 */
package com.dorvaza.stardust_story

internal data class BuildingEffectItem(
    val type: String = "",
    val stat: String = "",
    val percent: Int = 0,
    val value: Int = 0,
    val amount: Int = 0,
    val system: String = ""
)
