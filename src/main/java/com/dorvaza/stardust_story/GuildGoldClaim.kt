/*
 * Claims the guild gold through the game API, then refreshes the UI in two stages. First it bumps
 * refreshTick and calls both callbacks, then it re-reads the hero to update
 * PlayerDataManager.myGold. The second request runs only after a successful claim, because any
 * failure or exception in the first block returns early.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal suspend fun claimGuildGold(
    context: Context,
    onFeedChanged: () -> Unit,
    onRefreshGuildDetail: () -> Unit,
    refreshTick: MutableIntState
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "claim_guild_gold", true)
        val result = JSONObject(response)
        if (!result.optBoolean("success")) {
            Toast.makeText(context, "❌ " + result.optString("message", "领取失败"), Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(context, "🎉 " + result.optString("message"), Toast.LENGTH_SHORT).show()
        // Incrementing gives observers a changed value even when nothing else differs, for example
        // 3 becomes 4.
        refreshTick.intValue = refreshTick.intValue + 1
        onFeedChanged()
        onRefreshGuildDetail()
    } catch (_: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
        return
    }
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "get_my_hero", false)
        val result = JSONObject(response)
        if (result.optBoolean("success")) {
            val hero = result.getJSONObject("hero")
            // If the hero object has no gold, the shown gold becomes 0.
            PlayerDataManager.myGold.intValue = hero.optInt("gold", 0)
        }
    } catch (_: Exception) {
        // Refreshing the displayed gold is best-effort; failures are ignored
    }
}
