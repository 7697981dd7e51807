package com.dorvaza.stardust_story

/**
 * 角色数据：基本信息与热度/帖子/消息统计。
 */
data class MadokaCharacter(
    val id: String,
    val name: String,
    val title: String,
    val type: String,
    val emoji: String,
    val avatar: String = "",
    val c1: Long,
    val c2: Long,
    val heat: Double,
    val posts: Int,
    val messages: Int
)
