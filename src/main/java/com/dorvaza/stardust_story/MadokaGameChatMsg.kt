package com.dorvaza.stardust_story

// ================ 战斗页 ================

internal data class MadokaGameChatMsg(
    val name: String, val text: String, val isSelf: Boolean = false, val isSystem: Boolean = false
)
