package com.dorvaza.stardust_story

// NPC 任务信息模型
data class NpcQuestInfo(
    val id: Int = 0,
    val title: String = "",
    val desc: String = "",
    val isMain: Boolean = false,
    val playerStatus: Int = -1,
    val canAccept: Boolean = false,
    val rejectReason: String = "",
    val conditions: List<QuestGoal> = emptyList(),
    val rewardExp: Int = 0,
    val rewardGold: Int = 0,
    val rewardItems: List<QuestRewardItem> = emptyList()
)
