package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Brush

// 编辑推荐数据
data class BookEditor(
    val id: Int,
    val title: String,
    val author: String,
    val score: String,
    val emoji: String,
    val bg: Brush,
    val badge: String,
    val tags: List<String>,
    val coverPath: String? = null  // 封面图片路径
)
