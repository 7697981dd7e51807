/*
 * Immutable author record; avatarUrl and id default when not supplied.
 */
package com.dorvaza.stardust_story

internal data class DjAuthor(
    val name: String,
    val emoji: String,
    val c1: Long,
    val c2: Long,
    val rank: Int,
    val avatarUrl: String = "",
    val id: Int = 0
)
