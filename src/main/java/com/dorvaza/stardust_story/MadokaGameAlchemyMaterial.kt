/*
 * One crafting ingredient, pairing how many are owned with how many are needed.
 */
package com.dorvaza.stardust_story

internal data class MadokaGameAlchemyMaterial(val name: String, val icon: String, val owned: Int, val need: Int)
