package com.dorvaza.stardust_story

/** 待审核申请 */
internal data class MadokaGameGuildApply(
    val id: Int,
    val name: String,
    val level: Int,
    val time: String,
    val msg: String
)
