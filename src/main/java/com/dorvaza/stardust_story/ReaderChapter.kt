/*
 * Holds one chapter for the reader, keeping the summary and full text apart.
 */
package com.dorvaza.stardust_story

data class ReaderChapter(
    val id: Int,
    val chapterNo: Int,       // 章节号
    val title: String,
    val summary: String,      // 摘要
    val content: String       // 完整正文
)
