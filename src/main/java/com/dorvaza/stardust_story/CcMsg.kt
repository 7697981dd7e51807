/*
 * A visitor message on a character nest's board; every field must be passed, since none has a
 * default.
 */
package com.dorvaza.stardust_story

data class CcMsg(
    val id: Int, val name: String, val avatarUrl: String, val time: String,
    val text: String, val likes: Int, val liked: Boolean
)
