package com.dorvaza.stardust_story

/** 首页大厅房间数据 */
data class HomeYcRoom(
    val id: Int,
    val name: String,
    val storyType: String,
    val status: String,
    val startShort: String,
    val current: Int,
    val max: Int
)
