package com.dorvaza.stardust_story

// Tiled 地图数据
internal data class GameMapData(
    val width: Int, 
    val height: Int, 
    val tileWidth: Int, 
    val tileHeight: Int,
    val tilesets: List<GameTileset>,
    val layers: List<GameTileLayer>,
    val spawnX: Int,
    val spawnY: Int,
    val objects: List<GameMapObject> // 地图对象列表
)
