/*
 * An immutable, recursive comment record: each Comment can hold nested replies of the same type.
 */
package com.dorvaza.stardust_story

data class Comment(
    val id: Int,
    val userId: Int = 0,
    val author: String,
    val avatar: String,
    val content: String,
    val time: String,
    val replyToName: String? = null,
    val subComments: List<Comment> = emptyList(),
    val subCount: Int = 0
)
