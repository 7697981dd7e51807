/*
 * Handles a tap on a guild card by membership: members navigate to the guild by id, and other
 * users have the guild staged in dialog state.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Being a () -> Unit, an instance plugs in wherever a click lambda is expected.
 */
internal class GuildCardClick(
    val isMember: Boolean,
    val onJumpToGuild: (Int) -> Unit,
    val gId: Int,
    val guild: JSONObject,
    val selectedGuildForDialog: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        if (isMember) {
            onJumpToGuild(gId) // 直接跳转
        } else {
            selectedGuildForDialog.value = guild // 弹出确认加入的窗口
        }
    }
}
