package com.dorvaza.stardust_story

// ── 生活技能：二次确认弹窗 ──
internal data class LifeSkillConfirm(val title: String, val message: String, val onConfirm: () -> Unit)
