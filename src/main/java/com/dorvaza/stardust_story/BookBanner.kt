/*
 * Holds one banner's display fields and background brush, plus an optional cover path.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Brush

data class BookBanner(
    val id: Int, val tag: String, val title: String, val desc: String,
    val emoji: String, val score: String, val bg: Brush,
    val coverPath: String? = null // ★ 对应本地封面图缓存
)
