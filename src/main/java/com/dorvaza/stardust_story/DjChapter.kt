/*
 * Immutable chapter record holding id, no and title, compared by value.
 */
package com.dorvaza.stardust_story

internal data class DjChapter(
    val id: Int,
    val no: Int,
    val title: String
)
