package com.dorvaza.stardust_story

// 任务目标进度
data class QuestGoal(
    val targetName: String = "",
    val progress: Int = 0,
    val target: Int = 0
)
