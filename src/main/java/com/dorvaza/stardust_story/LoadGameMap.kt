/*
 * Loads the player's current map (get_map) and reads its Tiled JSON: size, tile size, tilesets,
 * tile layers, the spawn point from the map's properties and the object layer's objects with
 * their icon, npc_id, dialog and action properties. Returns null when the load fails.
 */
package com.dorvaza.stardust_story

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null both when the reply's success flag is false and when any parse or network step
 * throws.
 */
internal suspend fun loadGameMap(context: Context): GameMapData? {
    return try {
        val json = JSONObject(MadokaGameApiClient.requestGameApi(context, "get_map", false))
        // `return null` inside the else leaves the whole function at once, so nothing below runs
        // for a failed reply.
        val map = if (json.optBoolean("success")) json.getJSONObject("map") else return null
        // A map without tilesets or layers gives empty lists rather than failing.
        val tilesets = map.optJSONArray("tilesets") ?: JSONArray()
        val layers = map.optJSONArray("layers") ?: JSONArray()
        val tileLayers = mutableListOf<GameTileLayer>()
        val objects = mutableListOf<GameMapObject>()
        for (i in 0 until layers.length()) {
            val layer = layers.getJSONObject(i)
            // A tile layer without a data array throws, which makes the whole map null. Layers of
            // any type other than these two are skipped.
            if (layer.optString("type") == "tilelayer") {
                val data = layer.getJSONArray("data")
                // Each entry of data is copied into the IntArray in order.
                tileLayers.add(GameTileLayer(layer.optString("name"), layer.optInt("width"), layer.optInt("height"), IntArray(data.length()) { data.getInt(it) }))
            } else if (layer.optString("type") == "objectgroup") {
                val arr = layer.optJSONArray("objects") ?: JSONArray()
                for (j in 0 until arr.length()) {
                    val o = arr.getJSONObject(j)
                    val props = tiledProperties(o)
                    // Missing properties become "", and missing coordinates become NaN through
                    // optDouble before toFloat.
                    objects.add(GameMapObject(
                        o.optInt("gid"), o.optDouble("x").toFloat(), o.optDouble("y").toFloat(),
                        o.optDouble("width").toFloat(), o.optDouble("height").toFloat(),
                        props["icon"] ?: "", o.optString("name"), o.optString("type"),
                        props["npc_id"] ?: "", props["dialog"] ?: "", props["action"] ?: ""
                    ))
                }
            }
        }
        // spawn_x and spawn_y come from the map's own properties. A missing or non-numeric value
        // gives 0, for example "12a" gives 0.
        val props = tiledProperties(map)
        GameMapData(
            map.optInt("width"), map.optInt("height"), map.optInt("tilewidth"), map.optInt("tileheight"),
            (0 until tilesets.length()).map {
                val t = tilesets.getJSONObject(it)
                // A tileset without firstgid is taken to start at 1.
                GameTileset(t.optInt("firstgid", 1), t.optInt("imagewidth"), t.optInt("imageheight"), t.optString("image"))
            },
            tileLayers, props["spawn_x"]?.toIntOrNull() ?: 0, props["spawn_y"]?.toIntOrNull() ?: 0, objects
        )
    } catch (e: Exception) {
        null
    }
}

// Tiled 的自定义属性是 [{name, value}] 数组
private fun tiledProperties(o: JSONObject): Map<String, String> {
    // An object or map without properties gives an empty map, so every lookup returns null.
    val arr = o.optJSONArray("properties") ?: return emptyMap()
    // Each {name, value} pair becomes one entry, for example [{name:"npc_id", value:"7"}] gives
    // {"npc_id":"7"}. With duplicate names, associate keeps the last value.
    return (0 until arr.length()).associate { arr.getJSONObject(it).let { p -> p.optString("name") to p.optString("value") } }
}
