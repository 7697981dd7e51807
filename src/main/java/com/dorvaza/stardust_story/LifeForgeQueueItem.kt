package com.dorvaza.stardust_story

// Entry in the life forge queue
internal data class LifeForgeQueueItem(
    val queueId: Int = 0, val recipeType: String = "", val status: Int = 0, val remaining: Int = 0, val totalTime: Int = 10, val results: List<LifeForgeResult> = emptyList()
)
