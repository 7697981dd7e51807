/*
 * Sends a new room's settings to the server and shows its reply message. On success it hides the
 * create form and reloads the room list.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun createRoomRequest(context: Context, name: String, type: String, desc: String, max: Int, date: String, time: String, roleText: String, showCreate: MutableState<Boolean>, roomsLoading: MutableState<Boolean>, rooms: MutableState<List<YcRoom>>) {
    try {
        // A blank description is replaced with a placeholder; the player limit goes as a string
        // and the role text is sent unchanged.
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "cl_room_create", "name" to name, "story_type" to type, "description" to desc.ifBlank { "暂无剧情简介" }, "max_players" to "$max", "start_date" to date, "start_time" to time, "roles_raw" to roleText)))
        Toast.makeText(context, json.optString("message", "创建完成"), Toast.LENGTH_SHORT).show()
        // When success is false or missing, the form stays open for editing and resending.
        if (json.optBoolean("success")) { showCreate.value = false; loadRooms(context, roomsLoading, rooms) }
    } catch (_: Exception) {
        // Network and JSON errors also leave the form open.
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
