/*
 * Holds one note as an immutable value: text, author fields, likes and cmts counts, and a liked
 * flag.
 */
package com.dorvaza.stardust_story

/**
 * Trailing fields default to zero or empty.
 */
data class SnNote(
    val id: Int,
    val tag: String,
    val title: String,
    val content: String,
    val author: String,
    val avatar: String,
    val likes: Int,
    val cmts: Int,
    val time: String,
    val liked: Boolean,
    val imgs: Int = 0,
    val images: List<String> = emptyList(),
    val authorId: Int = 0,
    val msgs: List<SnMsg> = emptyList()
)
