package com.dorvaza.stardust_story

/** 角色卡 */
data class CdChar(
    val id: String, val name: String, val emoji: String,
    val pop: Int, val quote: String, val avatarUrl: String = ""
)
