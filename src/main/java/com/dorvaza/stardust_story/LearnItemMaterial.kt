package com.dorvaza.stardust_story

// ── 学习所需材料（已拥有数 / 需要数） ──
data class LearnItemMaterial(val name: String = "", val owned: Int = 0, val count: Int = 0)
