/*
 * Plain value record of a series draft; chapterCount is stored as given, without checks.
 */
package com.dorvaza.stardust_story

data class SeriesDraft(
    val id: Int, val type: String, val title: String, val desc: String,
    val coverEmoji: String, val coverGradient: String, val category: String, val chapterCount: Int
)
