package com.dorvaza.stardust_story

/** 聊天房间 */
data class YcRoom(
    val id: Int,
    val name: String,
    val type: String,
    val creator: String,
    val status: String,
    val desc: String,
    val roles: List<YcRole>,
    val max: Int,
    val start: String,
    val joined: Boolean = false,
    val myRoleId: Int = 0,
    val players: List<YcPlayer> = emptyList(),
    val lines: List<YcDialog> = emptyList(),
    val audience: List<YcAud> = emptyList()
)
