/*
 * Holds one user post of a Madoka character's posts tab as an immutable value.
 */
package com.dorvaza.stardust_story

/**
 * Callers may omit avatarUrl, images, postId and isLiked, which take their defaults.
 */
data class MadokaCharPost(
    val id: String,
    val user: String,
    val avatar: String,
    val c1: Long,
    val c2: Long,
    val time: String,
    val from: String,
    val title: String,
    val text: String,
    val likes: Int,
    val comments: Int,
    val avatarUrl: String = "",
    val images: List<String> = emptyList(),
    val postId: Int = 0,
    val isLiked: Boolean = false
)
