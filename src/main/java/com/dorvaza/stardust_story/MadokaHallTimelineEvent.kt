/*
 * Holds one timeline entry's icon, type, tag, time and content, all as strings.
 */
package com.dorvaza.stardust_story

data class MadokaHallTimelineEvent(
    val icon: String,
    val type: String,
    val tag: String,
    val time: String,
    val content: String,
)
