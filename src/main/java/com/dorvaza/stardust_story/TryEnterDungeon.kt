/*
 * Asks the game API to let the player into a guild dungeon (enter_dungeon, which puts them in a
 * room of it); true on success, otherwise the server's message is shown.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

suspend fun tryEnterDungeon(context: Context, dungeonId: Int): Boolean {
    try {
        val json = JSONObject(MadokaGameApiClient.requestGameApi(context, "enter_dungeon", true, mapOf("dungeon_id" to dungeonId.toString())))
        if (json.optBoolean("success")) return true
        Toast.makeText(context, json.optString("message", "无法进入副本"), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
    return false
}
