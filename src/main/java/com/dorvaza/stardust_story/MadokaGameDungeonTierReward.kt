/*
 * One dungeon tier's reward: a damage figure, reward description and status text.
 */
package com.dorvaza.stardust_story

internal data class MadokaGameDungeonTierReward(val damage: Int, val rewardDesc: String, val status: String)
