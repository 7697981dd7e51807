/*
 * Immutable record of one guild quest, nesting its goal progress with this player's contribution
 * and rewards.
 */
package com.dorvaza.stardust_story

data class MadokaGameGuildQuestInfo(
    val id: Int, val title: String, val icon: String, val desc: String,
    val status: String,
    val goal: MadokaGameGuildQuestGoal,
    val myContribution: Int,
    val threshold: Int,
    val coinReward: Int,
    val otherRewards: List<String>
)
