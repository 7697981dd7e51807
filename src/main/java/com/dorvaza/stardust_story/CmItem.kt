/*
 * Holds one item's text, author, like and comment counts, and its mine and liked flags.
 */
package com.dorvaza.stardust_story

/**
 * authorId defaults to 0, so callers may leave it out.
 */
data class CmItem(
    val id: Int,
    val season: String,
    val theme: String,
    val title: String,
    val text: String,
    val who: String,
    val avatarUrl: String,
    val likes: Int,
    val cmts: Int,
    val time: String,
    val mine: Boolean,
    val liked: Boolean,
    val authorId: Int = 0
)
