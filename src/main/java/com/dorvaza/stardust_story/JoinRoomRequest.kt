/*
 * Asks the server to join a room in a given role and shows its reply. On success it closes the
 * booking selection and reloads the room list.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun joinRoomRequest(context: Context, room: YcRoom, role: YcRole, joinRoom: MutableState<YcRoom?>, roomsLoading: MutableState<Boolean>, rooms: MutableState<List<YcRoom>>) {
    try {
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "cl_room_join", "room_id" to "${room.id}", "role_id" to "${role.id}")))
        // The toast shows even when the request fails; a reply with no message falls back to the
        // success text.
        Toast.makeText(context, json.optString("message", "预约成功"), Toast.LENGTH_SHORT).show()
        if (json.optBoolean("success")) {
            joinRoom.value = null
            loadRooms(context, roomsLoading, rooms)
        }
    } catch (e: CancellationException) {
        // A cancelled caller (the screen closed) is no network error
        throw e
    } catch (_: Exception) {
        // Any exception lands here, including a reply that is not valid JSON.
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
