package com.dorvaza.stardust_story

/** 帖子卡片 */
data class CdPost(
    val id: Int, val name: String, val av: String, val lv: String,
    val avatarUrl: String, val time: String, val type: String,
    val text: String, val content: String, val likes: Int, val cmts: Int,
    val charId: String, val isLiked: Boolean,
    val images: List<String> = emptyList()
)
