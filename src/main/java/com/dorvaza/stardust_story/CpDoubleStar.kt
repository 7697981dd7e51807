package com.dorvaza.stardust_story

/** CP 双星 */
data class CpDoubleStar(
    val id: String,
    val char1: String,   // 星1 id
    val char2: String,   // 星2 id
    val name: String,    // CP名
    val quote: String,   // 台词
    val x: Float,
    val y: Float,
    val isMine: Boolean = false,
    val likes: Int = 0,       // 点赞数
    val heat: Int = 0,        // 热度
    val isLiked: Boolean = false,
)
