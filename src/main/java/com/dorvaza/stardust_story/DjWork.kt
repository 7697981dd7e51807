/*
 * Immutable work record; unlike the other records, its id is a String.
 */
package com.dorvaza.stardust_story

/**
 * Fields from views onward have defaults, so callers may omit them.
 */
internal data class DjWork(
    val id: String,
    val title: String,
    val author: String,
    val type: String,
    val cover: String,
    val c1: Long,
    val c2: Long,
    val likes: Int,
    val views: Int = 0,
    val chapters: Int = 0,
    val coverPath: String = "",
    val desc: String = "",
    val isLiked: Boolean = false,
    val status: Int = 0
)
