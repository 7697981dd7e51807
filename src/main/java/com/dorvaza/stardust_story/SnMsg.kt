/*
 * A stage-note comment or reply; every field has a zero or empty default, so SnMsg() needs no
 * arguments.
 */
package com.dorvaza.stardust_story

data class SnMsg(
    val id: Int = 0, val userId: Int = 0,
    val parentId: Int = 0, val name: String = "",
    val avatar: String = "", val content: String = "",
    val time: String = "", val replyTo: String = "",
    val likeCount: Int = 0, val nid: Int = 0
)
