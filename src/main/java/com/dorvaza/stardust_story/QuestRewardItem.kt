/*
 * Describes one quest reward entry by name, icon text and count.
 */
package com.dorvaza.stardust_story

data class QuestRewardItem(
    val name: String = "",
    val icon: String = "",
    val count: Int = 0
)
