/*
 * Holds one comment's author, text and time; likes and liked change in place.
 */
package com.dorvaza.stardust_story

internal data class GdComment(
    val id: Int,
    val userId: Int,
    val name: String,
    val avatar: String,
    val content: String,
    val time: String,
    var likes: Int = 0,
    var liked: Boolean = false
)
