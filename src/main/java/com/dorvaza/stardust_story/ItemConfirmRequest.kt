package com.dorvaza.stardust_story

// 道具确认弹窗请求
data class ItemConfirmRequest(
    val title: String,
    val message: String,
    val onConfirm: () -> Unit,
    val isInfoOnly: Boolean = false // true=仅显示说明
)
