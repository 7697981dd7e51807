/*
 * Tracks progress toward one quest goal as a current count against a target.
 */
package com.dorvaza.stardust_story

internal data class MadokaGameQuestGoal(
    val name: String,
    val current: Int,
    val target: Int,
)
