/*
 * Tells the server the player is leaving, refreshes the room list, then resets the local room and
 * role.
 */
package com.dorvaza.stardust_story

import android.content.Context

import androidx.compose.runtime.MutableState

// 无论请求是否成功，最后都清空当前房间和角色
internal suspend fun leaveRoomRequest(rid: Int, context: Context, roomsLoading: MutableState<Boolean>, rooms: MutableState<List<YcRoom>>, currentRoom: MutableState<YcRoom?>, myRole: MutableState<String>) {
    try {
        // A rid of zero or less skips the server call, but the list still reloads.
        if (rid > 0) ApiClient.post(context, mapOf("action" to "cl_stage_leave", "room_id" to "$rid"))
        loadRooms(context, roomsLoading, rooms)
    } catch (_: Exception) {}
    currentRoom.value = null
    myRole.value = ""
}
