/*
 * Immutable comment record; subCount is stored as given, not computed here.
 */
package com.dorvaza.stardust_story

internal data class DjComment(
    val id: Int,
    val name: String,
    val avatarUrl: String,
    val time: String,
    val content: String,
    val subCount: Int
)
