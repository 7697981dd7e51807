/*
 * Describes one learnable skill: its text, cost strings, status and optional reason.
 */
package com.dorvaza.stardust_story

internal data class MadokaGameLearnSkillItem(
    val name: String,
    val desc: String,
    val costs: List<String>,
    val status: String,
    val reason: String = "",
    val icon: String,
)
