/*
 * Holds one action as a flat record: type and label plus item, story, quest and map fields.
 */
package com.dorvaza.stardust_story

/**
 * Every field has a default, count 1 and others zero or empty.
 */
data class TopicActionInfo(
    val type: String = "",
    val label: String = "",
    val itemId: Int = 0,
    val itemName: String = "",
    val itemIcon: String = "",
    val count: Int = 1,
    val storyId: String = "",
    val questId: Int = 0,
    val map: String = "",
    val x: Int = 0,
    val y: Int = 0
)
