package com.dorvaza.stardust_story

/** 角色选择 */
data class YcSeat(
    val roleId: Int,
    val roleName: String,
    val avatar: String,
    val taken: Boolean
)
