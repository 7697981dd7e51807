/*
 * Asks the server for the player's guild and opens the guild modal only when both success and
 * in_guild are true. Any other response, including an unsuccessful one, shows an info toast
 * pointing to an NPC. An exception skips both outcomes, so the player sees neither the modal nor
 * the toast.
 */
package com.dorvaza.stardust_story

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.json.JSONObject

/**
 * 检查玩家是否已加入公会。
 * 已加入 → 打开公会弹窗;没有 → 提示(Toast)。
 */
suspend fun checkGuildMembership(
    context: Context,
    showGuildModal: MutableState<Boolean>,
    scope: CoroutineScope,
    toastMessage: MutableState<in String>,
    toastType: MutableState<String>,
    toastJob: MutableState<Job?>
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "get_my_guild", false)
        val json = JSONObject(response)
        // A missing in_guild counts as false, so the toast is shown.
        if (json.optBoolean("success") && json.optBoolean("in_guild")) {
            showGuildModal.value = true
        } else {
            showGameToast(
                scope, toastMessage, toastType, toastJob,
                "请前往 NPC 处创建或加入公会", "info"
            )
        }
    } catch (_: Exception) {
        // 出错时静默忽略
    }
}
