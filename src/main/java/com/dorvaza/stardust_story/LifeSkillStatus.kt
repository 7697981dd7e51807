package com.dorvaza.stardust_story

// ── 生活技能：当前 skill 状态 ──
internal data class LifeSkillStatus(
        val playerLevel: Int = 0,
        val playerProf: Int = 0,
        val nextThreshold: Int = 0,
        val isMax: Boolean = false,
        val locked: Boolean = false,
        val lockedName: String = "",
)
