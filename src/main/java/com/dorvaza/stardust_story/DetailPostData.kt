package com.dorvaza.stardust_story

// ── 帖子详情数据 ──
data class DetailPostData(
    val id: Int,
    val title: String,
    val content: String,
    val author: String,
    val avatar: String?,
    val time: String,
    val community: String?,
    val topic: String? = null,
    val images: List<String> = emptyList(),
    val series: SeriesInfo? = null,
)
