package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Brush

// 大家都在猜数据
data class BookGuess(
    val id: Int,
    val title: String,
    val author: String,
    val score: String,
    val emoji: String,
    val bg: Brush,
    val coverPath: String? = null  // 封面图片路径
)
