/*
 * Starts an upgrade of one guild building through the game API. On success it updates local state
 * without refetching: it sets a BuildingQueue entry for the next level and flags the matching
 * building as upgrading.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun upgradeGuildBuilding(
    context: Context,
    building: MadokaGameGuildBuilding,
    queue: MutableState<BuildingQueue?>,
    buildings: MutableState<List<MadokaGameGuildBuilding>>
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "upgrade_building", true, mapOf("building_key" to building.key))
        val result = JSONObject(response)
        if (result.optBoolean("success")) {
            Toast.makeText(context, "🚧 升级开始!", Toast.LENGTH_SHORT).show()
            // A missing duration defaults to 60, and zero or negative values become 1. Both
            // duration arguments passed to BuildingQueue are therefore at least 1; for example, 0
            // becomes 1.
            val duration = result.optInt("duration", 60).coerceAtLeast(1)
            val finishAt = result.optString("finish_at", "")
            queue.value = BuildingQueue(building.key, building.currentLevel + 1, "", finishAt, duration, duration)
            // Only the building whose key matches is copied; the others keep their existing
            // instances.
            buildings.value = buildings.value.map { if (it.key == building.key) it.copy(isUpgrading = true) else it }
        } else Toast.makeText(context, result.optString("message", "升级失败"), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) { Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show() }
}
