package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

// 浮空飘字数据类
internal data class FloatingText(
    val id: Long,
    val uid: String, // 受击对象 UID
    val text: String,
    val color: Color,
    val isCrit: Boolean
)
