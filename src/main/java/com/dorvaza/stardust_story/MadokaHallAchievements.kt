/*
 * The hall's seed achievement wall: the fixed list MadokaHallState.achievements starts from.
 */
package com.dorvaza.stardust_story

val MadokaHallAchievements = listOf(
    MadokaHallAchievement("初次契约", "🌸", "normal", date = "2026-01-01", category = "daily"),
    MadokaHallAchievement("魔女猎人", "⚔️", "rare", tier = 2, date = "2026-02-14", category = "battle"),
    MadokaHallAchievement("见泷原的守护者", "🛡️", "epic", category = "quest", exclusive = true, locked = true, progress = 40)
)
