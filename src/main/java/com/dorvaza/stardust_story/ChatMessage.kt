package com.dorvaza.stardust_story

/** 单条聊天消息 */
data class ChatMessage(
    val id: Int, val senderId: Int, val isMe: Boolean, val content: String, val time: String
)
