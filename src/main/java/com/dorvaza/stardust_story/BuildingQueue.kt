/*
 * Holds one queued building upgrade; the start and finish times stay strings, and remaining is
 * stored as given, not recomputed from them.
 */
package com.dorvaza.stardust_story

internal data class BuildingQueue(
    val buildingKey: String = "",
    val targetLevel: Int = 0,
    val startedAt: String = "",
    val finishAt: String = "",
    val remaining: Int = 0,
    val totalSeconds: Int = 0
)
