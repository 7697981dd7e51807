/*
 * Immutable guide record, so changing likes or liked means building a copy().
 */
package com.dorvaza.stardust_story

internal data class MadokaHallGuide(val id: Int, val title: String, val author: String, val time: String, val likes: Int, val comments: Int, val liked: Boolean, val content: String)
