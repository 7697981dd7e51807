/*
 * Holds one categorized post as an immutable value, with images as string pairs and like and
 * comment counts.
 */
package com.dorvaza.stardust_story

private data class MadokaBattlePost(
    val id: String,
    val category: String,
    val isElite: Boolean,
    val user: String,
    val avatar: String,
    val avatarBg: String,
    val time: String,
    val title: String,
    val content: String,
    val images: List<Pair<String, String>>,
    val likes: Int,
    val comments: Int
)
