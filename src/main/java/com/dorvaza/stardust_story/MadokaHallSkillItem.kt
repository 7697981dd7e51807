/*
 * Holds one skill's display and game values as an immutable record compared by value.
 */
package com.dorvaza.stardust_story

internal data class MadokaHallSkillItem(
    val name: String,
    val icon: String,
    val level: Int,
    val isAwaken: Boolean,
    val desc: String,
    val value: Int,
    val cost: Int
)
