/*
 * Holds one quest's status, goals, rewards and hand-in place as one immutable record.
 */
package com.dorvaza.stardust_story

/**
 * Every field has a default, so a bare QuestInfo() is valid, and being private it is usable only
 * in this file.
 */
private data class QuestInfo(
    val id: Int = 0,
    val title: String = "",
    val desc: String = "",
    val isMain: Boolean = false,
    val status: Int = 0,
    val canAdvance: Boolean = true,
    val blockReason: String = "",
    val conditions: List<QuestGoal> = emptyList(),
    val rewardExp: Int = 0,
    val rewardGold: Int = 0,
    val rewardItems: List<QuestRewardItem> = emptyList(),
    val submitNpcName: String = "",
    val submitMap: String = "",
    val submitPos: String = ""
)
