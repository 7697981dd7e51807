package com.dorvaza.stardust_story

internal data class GdComment(
    val id: Int,
    val userId: Int,
    val name: String,
    val avatar: String,
    val content: String,
    val time: String,
    val likes: Int = 0,
    val liked: Boolean = false
)
