/*
 * The hall's seed timeline: the fixed events MadokaHallState.timeline starts from.
 */
package com.dorvaza.stardust_story

val MadokaHallTimeline = listOf(
    MadokaHallTimelineEvent("🌸", "daily", "日常", "2026-01-01", "与丘比缔结契约，成为魔法少女"),
    MadokaHallTimelineEvent("⚔️", "battle", "战斗", "2026-02-14", "首次击败魔女，获得悲叹之种"),
    MadokaHallTimelineEvent("📜", "quest", "任务", "2026-03-03", "完成见泷原的巡逻委托")
)
