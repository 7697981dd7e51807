/*
 * Progress toward a guild quest goal, as a current count against a target count.
 */
package com.dorvaza.stardust_story

data class MadokaGameGuildQuestGoal(
    val label: String, val current: Int, val target: Int
)
