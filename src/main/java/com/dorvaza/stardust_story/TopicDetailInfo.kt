package com.dorvaza.stardust_story

/**
 * 议题详情信息
 */
data class TopicDetailInfo(
    val id: Int = 0,
    val npcId: String = "",
    val title: String = "",
    val content: String = "",
    val isSubmitted: Boolean = false,
    val actions: List<TopicActionInfo> = emptyList()
)
