/*
 * Checks with the game API whether the player already has a character, then launches either the
 * game screen or the character-creation screen through the supplied launcher. A failed response or
 * any thrown exception is shown as a toast on the hall state instead of launching anything.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// ==========================================
// 进入游戏（先校验角色状态）
// ==========================================
internal suspend fun madokaEnterGame(
    context: Context,
    madokaLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: MadokaHallState,
    madokaIsEntering: MutableState<Boolean>
) {
    try {
        val responseStr = MadokaGameApiClient.requestGameApi(context, "check_character")
        val j = JSONObject(responseStr)
        if (j.optBoolean("success")) {
            if (j.optBoolean("has_character")) {
                // 角色已创建，进入游戏
                madokaLauncher.launch(Intent(context, MadokaGameActivity::class.java))
            } else {
                // 无角色，进入创建页面
                madokaLauncher.launch(Intent(context, MadokaCharacterActivity::class.java))
            }
        } else {
            // The server's message is preferred, with a local fallback text when the field is
            // absent.
            state.toast(j.optString("message", "获取角色状态失败"))
        }
    } catch (e: Exception) {
        state.toast("网络异常，无法进入游戏")
    } finally {
        // Runs after success, failure and exceptions alike, so the caller's entering flag is
        // always cleared once this call finishes.
        madokaIsEntering.value = false
    }
}
