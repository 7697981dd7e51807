/*
 * Immutable record of a series id, its title and a ready-made chapter label.
 */
package com.dorvaza.stardust_story

data class SeriesInfo(val id: Int, val title: String, val chapterLabel: String)
