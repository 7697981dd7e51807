/*
 * Outcome of one life forge attempt, collected in a queue entry's results list.
 */
package com.dorvaza.stardust_story

internal data class LifeForgeResult(
    val success: Boolean = false, val name: String = "", val enhanceLevel: Int = 0, val gainsText: String = ""
)
