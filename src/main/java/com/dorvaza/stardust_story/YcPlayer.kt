package com.dorvaza.stardust_story

/**
 * 玩家信息
 */
data class YcPlayer(
    val id: Int,
    val avatar: String,
    val name: String
)
