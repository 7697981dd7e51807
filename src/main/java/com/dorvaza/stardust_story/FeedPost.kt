package com.dorvaza.stardust_story

// 社区 / Feed Post
data class FeedPost(
    val id: Int,
    val title: String,
    val content: String,
    val likes: Int,
    val comments: Int,
    val author: String,
    val avatar: String?,
    val community: String? = null,
    val topic: String? = null,
    val isLiked: Boolean = false,
    val image: String? = null,
    val time: String = "",
    val isElite: Boolean = false,
    val isFavorited: Boolean = false
)
