package com.dorvaza.stardust_story

/** 地图图层 */
internal data class GameTileLayer(
    val name: String,
    val width: Int,
    val height: Int,
    val data: IntArray
)
