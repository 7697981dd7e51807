package com.dorvaza.stardust_story

/**
 * 聊天会话列表项（显示在对话列表中）
 */
data class ChatSession(
    val userId: Int,            // 对方用户ID
    val nickname: String,       // 对方昵称
    val avatar: String?,         // 对方头像
    val lastContent: String,    // 最后一条消息预览
    val lastTime: String,       // 最后消息时间
    val unreadCount: Int        // 未读消息数
)
