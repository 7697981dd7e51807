/*
 * Asks the server to skip the room's current stage turn, then reloads the stage through loadStage.
 * The constructor captures the room and every state holder, and invoke runs the post before the
 * reload.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 请求跳过后刷新舞台，失败仅静默 */
internal class YcStageSkipRequest(
    private val context: Context,
    private val room: YcRoom,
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
        try {
            // The request sends only the action name and the room id, converted to a string.
            ApiClient.post(
                context,
                mapOf(
                    "action" to "cl_stage_skip",
                    "room_id" to room.id.toString()
                )
            )
            // The reload runs only after post returns normally; an exception from either call is
            // caught and dropped, so the states keep their earlier values.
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
