/*
 * Describes one recipe ingredient: owned versus required count, plus a stored enough flag.
 */
package com.dorvaza.stardust_story

internal data class LifeRecipeMaterial(
        val name: String = "",
        val icon: String = "",
        val owned: Int = 0,
        val count: Int = 0,
        val enough: Boolean = false,
)
