/*
 * Describes one craftable recipe with three fixed material slots, each holding owned and needed
 * counts; canCraft is stored, not computed.
 */
package com.dorvaza.stardust_story

private data class MadokaGameRecipe(
    val name: String,
    val icon: String,
    val desc: String,
    val mat1Name: String,
    val mat1Have: Int,
    val mat1Need: Int,
    val mat2Name: String,
    val mat2Have: Int,
    val mat2Need: Int,
    val mat3Name: String,
    val mat3Have: Int,
    val mat3Need: Int,
    val rate: String,
    val canCraft: Boolean,
)
