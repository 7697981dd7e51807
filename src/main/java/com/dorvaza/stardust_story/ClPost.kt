/*
 * Bundles one CLANNAD post's display fields with its FeedPost.
 */
package com.dorvaza.stardust_story

/**
 * As a data class, its equality and copy cover every field, feed included.
 */
data class ClPost(
    val id: Int,
    val user: String,
    val av: String,
    val avatarUrl: String,
    val c1: Long,
    val c2: Long,
    val time: String,
    val title: String,
    val text: String,
    val likes: Int,
    val comments: Int,
    val elite: Boolean,
    val feed: FeedPost
)
