package com.dorvaza.stardust_story

// ── 可学习道具数据 ──
data class LearnItemData(
    val id: String = "", val name: String = "", val icon: String = "", val skill: String = "global",
    val learned: Boolean = false, val canLearn: Boolean = false, val gold: Int = 0,
    val materials: List<LearnItemMaterial> = emptyList(), val reasons: List<String> = emptyList()
)
