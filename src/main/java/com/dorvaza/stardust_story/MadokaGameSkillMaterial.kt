/*
 * Immutable material entry of name, icon and count, all with defaults.
 */
package com.dorvaza.stardust_story

internal data class MadokaGameSkillMaterial(
    val name: String = "", val icon: String = "", val count: Int = 0
)
