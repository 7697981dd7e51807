/*
 * Comment record with replies nested in subComments; subCount is kept separately from that list's
 * size.
 */
package com.dorvaza.stardust_story

data class GuildComment(
    val id: Int,
    val author: String,
    val avatar: String,
    val content: String,
    val time: String,
    val replyToName: String? = null,       // 回复目标
    val subComments: List<GuildComment> = emptyList(),
    val subCount: Int = 0
)
