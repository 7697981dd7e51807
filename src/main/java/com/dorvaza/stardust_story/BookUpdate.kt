package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Brush

// 最近更新数据
data class BookUpdate(
    val id: Int,
    val title: String,
    val author: String,
    val chapter: String,
    val time: String,
    val emoji: String,
    val bg: Brush,
    val isNew: Boolean,
    val coverPath: String? = null  // 封面图片路径
)
