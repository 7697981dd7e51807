/*
 * Sends either submit_quest or accept_quest for the chosen quest, picked by its playerStatus, and
 * shows the server message in a toast. On success it reloads the NPC's quest list through
 * loadNpcQuestData and launches loadHeroStats in the given scope. It also posts onRefreshMap to
 * the main looper to run 300 ms later. A rejected request or an exception only shows a toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * 提交/接受当前选中的任务。
 */
internal suspend fun submitOrAcceptQuest(
    selectedQuest: NpcQuestInfo,
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    npcId: String,
    isLoading: MutableState<Boolean>,
    quests: MutableState<List<NpcQuestInfo>>,
    selectedQuestId: androidx.compose.runtime.MutableIntState,
    onRefreshMap: () -> Unit
) {
    // Only playerStatus 1 sends submit_quest; any other value, including 0, sends accept_quest.
    val isSubmit = selectedQuest.playerStatus == 1
    val action = if (isSubmit) "submit_quest" else "accept_quest"
    try {
        val body = mapOf("quest_id" to selectedQuest.id.toString())
        val respStr = MadokaGameApiClient.requestGameApi(context, action, true, body)
        val json = JSONObject(respStr)
        if (json.optBoolean("success", false)) {
            val msg = json.optString("message", "操作成功")
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            // 刷新任务列表
            loadNpcQuestData(scope, context, npcId, isLoading, quests, selectedQuestId)
            // 刷新英雄数据（更新等级等）
            scope.launch { loadHeroStats(context) }
            // 延迟刷新地图
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                onRefreshMap()
            }, 300)
        } else {
            val errMsg = json.optString("message", "操作失败")
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any exception, including a JSON parse failure, is reported as a network error.
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
}
