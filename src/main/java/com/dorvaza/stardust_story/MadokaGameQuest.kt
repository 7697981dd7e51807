/*
 * Bundles one quest's identifier, text, goal progress list, reward strings and hint for display.
 */
package com.dorvaza.stardust_story

private data class MadokaGameQuest(
    val id: Int,
    val type: String,
    val status: String,
    val title: String,
    val desc: String,
    val goals: List<MadokaGameQuestGoal>,
    val rewards: List<String>,
    val hint: String,
)
