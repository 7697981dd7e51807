/*
 * Immutable role record; only name and identity are required, id defaults to 0, taken to false.
 */
package com.dorvaza.stardust_story

data class YcRole(
    val id: Int = 0,
    val name: String,
    val identity: String,
    val taken: Boolean = false
)
