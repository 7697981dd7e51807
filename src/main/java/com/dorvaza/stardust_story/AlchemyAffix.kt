/*
 * Immutable affix record with a key, a name and an integer value, each defaulting to empty or
 * zero.
 */
package com.dorvaza.stardust_story

data class AlchemyAffix(
    val key: String = "",
    val name: String = "",
    val value: Int = 0
)
