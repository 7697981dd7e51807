package com.dorvaza.stardust_story

/** 消息列表数据项 */
data class CpMessage(
    val name: String,
    val avatar: String,
    val badge: String,
    val content: String,
    val time: String,
    val avatarUrl: String = "",
)
