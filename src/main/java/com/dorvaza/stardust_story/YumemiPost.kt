/*
 * Immutable post record holding like and comment counts plus elite, liked and favorited flags, all
 * required.
 */
package com.dorvaza.stardust_story

data class YumemiPost(
    val id: Int,
    val title: String,
    val text: String,
    val user: String,
    val avatar: String,
    val time: String,
    val likes: Int,
    val comments: Int,
    val elite: Boolean,
    val isLiked: Boolean,
    val isFavorited: Boolean
)
