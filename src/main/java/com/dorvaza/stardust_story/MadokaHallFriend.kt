package com.dorvaza.stardust_story

// 数据模型
internal data class MadokaHallFriend(val name: String, val icon: String, val level: Int, val guild: String, val hp: Int, val maxHp: Int, val mp: Int, val maxMp: Int, val online: Boolean)
