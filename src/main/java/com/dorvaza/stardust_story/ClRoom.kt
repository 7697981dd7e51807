/*
 * Describes one room with its host, current and max counts, status and start time.
 */
package com.dorvaza.stardust_story

private data class ClRoom(
    val name: String,
    val storyType: String,
    val host: String,
    val current: Int,
    val max: Int,
    val status: String,
    val startTime: String
)
