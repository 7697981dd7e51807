package com.dorvaza.stardust_story

/** CP 角色数据 */
data class CpCharacter(
    val id: String,
    val name: String,
    val emoji: String,
    val c1: Long,
    val c2: Long,
    val color: Long,
    val avatar: String = "",
)
