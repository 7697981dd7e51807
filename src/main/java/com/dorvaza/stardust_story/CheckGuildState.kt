/*
 * Calls the "get_my_guild" game API and opens exactly one of two dialogs: the guild dialog only
 * when the reply has both success and in_guild true, otherwise the entry dialog, including after
 * any network or parsing exception.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * 检测玩家是否已加入公会
 */
internal suspend fun checkGuildState(
    context: Context,
    showGuildModal: MutableState<Boolean>,
    showGuildEntryModal: MutableState<Boolean>
) {
    try {
        val result = MadokaGameApiClient.requestGameApi(context, "get_my_guild", false)
        val json = JSONObject(result)
        if (json.optBoolean("success") && json.optBoolean("in_guild")) {
            showGuildModal.value = true
        } else {
            showGuildEntryModal.value = true
        }
    } catch (e: Exception) {
        // 出现异常时兜底弹出公会入口
        showGuildEntryModal.value = true
    }
}
