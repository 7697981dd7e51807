/*
 * An immutable post record: text fields, counts, per-viewer flags and image strings, plus an
 * optional community.
 */
package com.dorvaza.stardust_story

data class CommunityPost(
    val id: Int,
    val title: String,
    val content: String,
    val author: String,
    val avatar: String?,
    val time: String,
    val likes: Int,
    val comments: Int,
    val isLiked: Boolean,
    val isFavorited: Boolean,
    val images: List<String>,
    val topic: String,
    val community: String? = null
)
