/*
 * Posts an audience message for a room, then reloads the stage through loadStage using the same
 * state holders. invoke runs the post before the reload, and the constructor fixes the text and
 * room for one send.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 发台下留言后拉数据；失败不提示 */
internal class YcStageAudienceSendRequest(
    private val context: Context,
    private val room: YcRoom,
    private val text: String,
    private val seats: MutableState<List<YcSeat>>,
    private val canSpeak: MutableState<Boolean>,
    private val lines: MutableState<List<YcDialog>>,
    private val audience: MutableState<List<YcAud>>,
    private val turnRoleId: MutableIntState,
    private val turnRemain: MutableIntState,
    private val turnName: MutableState<String>,
    private val isMyTurn: MutableState<Boolean>
) {
    /** 调接口并刷新 */
    suspend fun invoke() {
        // Any exception, whether from the post or from the reload, ends invoke silently and shows
        // no message.
        try {
            // The text is sent as content, alongside the action name and the room id.
            ApiClient.post(
                context,
                mapOf(
                    "action" to "cl_stage_audience_send",
                    "room_id" to room.id.toString(),
                    "content" to text
                )
            )
            loadStage(
                context = context,
                room = room,
                seats = seats,
                canSpeak = canSpeak,
                lines = lines,
                audience = audience,
                turnRoleId = turnRoleId,
                turnRemain = turnRemain,
                turnName = turnName,
                isMyTurn = isMyTurn
            )
        } catch (_: Exception) {
        }
    }
}
