package com.dorvaza.stardust_story

// 关注/粉丝用户数据
data class FollowUser(
    val id: Int,
    val nickname: String,
    val avatar: String?,
    val isMutual: Boolean
)
