package com.dorvaza.stardust_story

/**
 * 通信信息
 */
data class YcAud(
    val name: String,
    val avatar: String,
    val content: String,
    val time: String
)
