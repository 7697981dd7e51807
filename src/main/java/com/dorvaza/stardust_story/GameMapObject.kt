package com.dorvaza.stardust_story

// Tiled 地图中的交互对象
internal data class GameMapObject(
    val gid: Int,
    val x: Float, val y: Float, 
    val width: Float, val height: Float, 
    val icon: String,
    val name: String,
    val type: String,
    val npcId: String = "",
    val dialog: String = "",
    val action: String = ""
)
