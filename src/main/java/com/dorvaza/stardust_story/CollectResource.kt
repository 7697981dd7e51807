/*
 * Asks the game API to collect the resource on the tile described by data, sending map_name and
 * the tile coordinates as strings. It then updates the caller's Compose states from the reply.
 * isCollecting is cleared once a reply is parsed, or in the catch block if anything throws.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * 采集资源：调用 collect_resource API，成功后更新显示为"已采集"。
 */
internal suspend fun collectResource(
    context: Context,
    data: JSONObject,
    isCollecting: MutableState<Boolean>,
    displayName: MutableState<String>,
    displayIcon: MutableState<String>,
    cooldownRemaining: androidx.compose.runtime.MutableIntState,
    isCollected: MutableState<Boolean>
) {
    try {
        val body = mapOf(
            "map_name" to data.optString("map_name"),
            "tile_x" to data.optInt("tile_x").toString(),
            "tile_y" to data.optInt("tile_y").toString()
        )
        val respStr = MadokaGameApiClient.requestGameApi(context, "collect_resource", true, body)
        val json = JSONObject(respStr)
        // This is cleared before success is checked, so a rejected collection also ends the
        // collecting state.
        isCollecting.value = false

        if (json.optBoolean("success", false)) {
            val itemName = json.optString("item_name", "物品")
            val itemIcon = json.optString("item_icon", "🌿")
            val amount = json.optInt("amount", 1)
            val respawn = json.optInt("respawn", 0)

            // Toast 提示采集成功
            Toast.makeText(context, "🌿 获得了「$itemName」×$amount", Toast.LENGTH_SHORT).show()

            // 更新显示名称和图标
            displayName.value = "$itemName · 已采集"
            // A blank item_icon keeps the icon already shown.
            if (itemIcon.isNotBlank()) displayIcon.value = itemIcon

            // 设置重采倒计时或永久已采集
            if (respawn > 0) {
                // A positive respawn, such as 30, puts 30 into cooldownRemaining and leaves
                // isCollected unchanged; zero or a missing value marks the resource as collected
                // with no countdown.
                cooldownRemaining.intValue = respawn
            } else {
                isCollected.value = true
            }

        } else {
            val msg = json.optString("message", "采集失败")
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        isCollecting.value = false
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
}
