/*
 * Timed forge job with a mutable countdown and done flag, defaulting to ten seconds.
 */
package com.dorvaza.stardust_story

private data class MadokaGameForgeTask(
    val id: Long,
    val name: String,
    val icon: String,
    var remainingSeconds: Int,
    val totalSeconds: Int = 10,
    var isDone: Boolean = false,
    val addedStats: Map<String, Int> = emptyMap()
)
