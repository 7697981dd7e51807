/*
 * Claims one guild quest reward by its id and shows the outcome in a toast. On success it
 * increments a shared tick counter so that code observing that state can reload.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import org.json.JSONObject

suspend fun claimGuildQuest(context: Context, questId: Int, refreshTick: MutableIntState) {
    try {
        val result = MadokaGameApiClient.requestGameApi(
            context,
            "claim_guild_quest",
            notice = true,
            data = mapOf("quest_id" to questId.toString())
        )
        val data = JSONObject(result)
        if (data.optBoolean("success")) {
            Toast.makeText(context, "🎁 ${data.optString("message")}", Toast.LENGTH_SHORT).show()
            refreshTick.intValue += 1
        } else {
            Toast.makeText(context, "❌ ${data.optString("message", "领取失败")}", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Request errors and JSON parse errors both end up here, and the raw exception message is
        // shown.
        Toast.makeText(context, "网络错误:${e.message}", Toast.LENGTH_SHORT).show()
    }
}
