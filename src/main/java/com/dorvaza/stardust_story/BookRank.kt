package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Brush

// 排行榜数据
data class BookRank(
    val id: Int,
    val title: String,
    val author: String,
    val score: String,
    val emoji: String,
    val bg: Brush,
    val hot: String,
    val coverPath: String? = null  // 封面图片路径
)
