/*
 * Describes one book entry with text fields, a Compose Brush background and integer counts, and
 * compares entries by value as a data class.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Brush

/**
 * Every field must be supplied.
 */
data class AllBook(
    val id: Int,
    val title: String,
    val author: String,
    val category: String,
    val coverEmoji: String,
    val coverPath: String,
    val bg: Brush,
    val chapterCount: Int,
    val wordCount: Int,     // 字数总数
    val hotScore: Int,      // 热度分数
    val status: String,     // 连载状态
    val time: String        // 更新时间
)
