/*
 * Immutable feed entry of seven fields; targetId defaults to 0.
 */
package com.dorvaza.stardust_story

data class MadokaHallFeedItem(
    val type: String, val title: String, val tag: String, val content: String, val time: String, val av: String, val targetId: Int = 0
)
