/*
 * One global feed entry whose drops list holds MadokaHallGlobalDrop entries, with the time kept as
 * text.
 */
package com.dorvaza.stardust_story

internal data class MadokaHallGlobalFeedItem(val type: String, val title: String, val icon: String, val content: String, val drops: List<MadokaHallGlobalDrop>, val time: String)
