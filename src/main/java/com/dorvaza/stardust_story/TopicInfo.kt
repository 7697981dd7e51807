package com.dorvaza.stardust_story

/**
 * 议题信息
 */
data class TopicInfo(
    val id: Int = 0,
    val title: String = "",
    val isRead: Boolean = false,
    val isSubmitted: Boolean = false
)
