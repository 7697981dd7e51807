/*
 * Settles a finished story node through "finish_story" and handles the reply in a fixed order:
 * failure message, battle hand-off over the WebSocket, battle-loss notice, then a delayed map
 * refresh, a first-clear reward toast and a hero stat reload. Each early return skips every later
 * step, so the map only refreshes after a plain successful settlement. Hero stats in
 * PlayerDataManager are fetched again from "get_my_hero", not computed from the granted amounts.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * 结算剧情点：首通弹奖励 Toast；获得经验或金币时刷新 Hero 数据；并延迟刷新地图
 */
internal suspend fun finishStory(
    context: Context,
    finishedStoryId: String,
    pendingStoryBattleStoryId: MutableState<String?>,
    mapRefreshTick: MutableIntState
) {
    try {
        val postResult = MadokaGameApiClient.requestGameApi(
            context,
            "finish_story",
            true,
            mapOf("story_id" to finishedStoryId)
        )
        val json = JSONObject(postResult)
        if (!json.optBoolean("success")) {
            Toast.makeText(
                context,
                json.optString("message", "剧情结算失败"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 战斗点分支:服务端要求开战 → 把 battle 配置通过 WebSocket 发出开启剧情战斗
        if (json.optBoolean("needs_battle", false)) {
            val battle = json.optJSONObject("battle")
            if (battle == null) {
                Toast.makeText(context, "战斗配置缺失,无法开启剧情战斗", Toast.LENGTH_SHORT).show()
                return
            }
            // The story id is stored before the battle is sent; a missing battle object returns
            // earlier and leaves it unchanged.
            pendingStoryBattleStoryId.value = finishedStoryId
            GameWebSocketManager.sendStartStoryBattle(battle)
            return
        }

        // 战斗点败北:提示玩家可重新触发
        if (json.optBoolean("battle_failed", false)) {
            Toast.makeText(
                context,
                "💔 战斗失败,剧情已退回,可重新触发",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Posting to the main looper runs the tick increment on the UI thread after 300 ms; it is
        // scheduled before the "result" check, so it still fires when result is absent.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed({
            mapRefreshTick.intValue += 1
        }, 300)

        val result = json.optJSONObject("result") ?: return
        val grantedExp = result.optInt("granted_exp", 0)
        val grantedGold = result.optInt("granted_gold", 0)
        val grantedItems = result.optJSONArray("granted_items")
        val isFirstTime = json.optBoolean("is_first_time", false)

        // Reward text only appears on first completion, e.g. exp 50, gold 0 and one item gives "✨
        // 经验 +50  🎁 name ×count", with the zero-gold part left out.
        if (isFirstTime) {
            val parts = mutableListOf<String>()
            if (grantedExp > 0) parts.add("✨ 经验 +$grantedExp")
            if (grantedGold > 0) parts.add("💰 金币 +$grantedGold")
            if (grantedItems != null) {
                for (i in 0 until grantedItems.length()) {
                    val item = grantedItems.getJSONObject(i)
                    parts.add("🎁 ${item.optString("name")} ×${item.optInt("count")}")
                }
            }
            if (parts.isNotEmpty()) {
                Toast.makeText(context, parts.joinToString("  "), Toast.LENGTH_LONG).show()
            }
        }

        // Items alone never trigger the hero reload; only exp or gold above zero does.
        if (grantedExp > 0 || grantedGold > 0) {
            val heroResult = MadokaGameApiClient.requestGameApi(context, "get_my_hero")
            val heroJson = JSONObject(heroResult)
            if (heroJson.optBoolean("success")) {
                val hero = heroJson.getJSONObject("hero")
                PlayerDataManager.myLevel.intValue = hero.optInt("level", 1)
                PlayerDataManager.myGold.intValue = hero.optInt("gold", 0)
                PlayerDataManager.myCurrentHp.intValue = hero.optInt("current_hp", 1)
                PlayerDataManager.myMaxHp.intValue = hero.optInt("base_hp", 1)
                PlayerDataManager.myCurrentMp.intValue = hero.optInt("current_mp", 0)
                PlayerDataManager.myMaxMp.intValue = hero.optInt("base_mp", 1)
            }
        }
    } catch (e: Exception) {
        // Any exception, such as a missing "hero" object, is only logged, so steps already run,
        // like the scheduled map refresh, still take effect.
        e.printStackTrace()
    }
}
