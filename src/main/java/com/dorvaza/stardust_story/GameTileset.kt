package com.dorvaza.stardust_story

/** 图块集信息 */
internal data class GameTileset(
    val firstgid: Int,
    val imageWidth: Int,
    val imageHeight: Int,
    val imageUrl: String // 图块集图片地址
)
