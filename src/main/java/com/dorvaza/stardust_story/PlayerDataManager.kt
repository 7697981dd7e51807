/*
 * Keeps the player's level, gold, HP and MP in Compose int state, so composables reading them
 * recompose on change.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.mutableIntStateOf

// 全局响应式玩家状态
object PlayerDataManager {
    val myLevel = mutableIntStateOf(1)
    val myGold = mutableIntStateOf(0)
    val myCurrentHp = mutableIntStateOf(1)
    val myMaxHp = mutableIntStateOf(1)
    val myCurrentMp = mutableIntStateOf(0)
    val myMaxMp = mutableIntStateOf(1)
}
