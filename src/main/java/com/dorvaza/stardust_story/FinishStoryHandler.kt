/*
 * Reports a story's battle outcome to the server. On a win it shows a reward toast, reloads hero
 * stats into PlayerDataManager, bumps the map refresh tick and schedules loading of follow-up
 * story lines; on a loss it shows an error toast. The calls inside finishStory run in order, but
 * refreshAfterFinish only posts delayed main-thread work and returns at once. So the map refresh
 * and the next-story load happen after finishStory has already returned. All exceptions are
 * swallowed.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * 完结剧情:finish_story。
 *
 * 战斗胜利 → 奖励 Toast + 重新拉英雄属性 + 刷新地图,并按需延迟加载后续剧情
 * 战斗失败 → Toast 提示
 */
suspend fun finishStory(
    context: Context,
    pendingStoryId: String,
    won: Boolean,
    capturedStoryAfterId: String?,
    scope: CoroutineScope,
    toastMessage: MutableState<in String>,
    toastType: MutableState<String>,
    toastJob: MutableState<Job?>,
    mapRefreshTick: MutableIntState,
    myIcon: MutableState<String>,
    myName: MutableState<String>,
    storyToPlay: MutableState<Pair<List<StoryLine>, String>?>
) {
    try {
        // battle_won is sent as the string "true" or "false", not as a JSON boolean.
        val payload = mapOf("story_id" to pendingStoryId, "battle_won" to if (won) "true" else "false")
        val response = MadokaGameApiClient.requestGameApi(context, "finish_story", true, payload)
        val json = JSONObject(response)
        // When success is false, nothing happens, not even the loss toast.
        if (json.optBoolean("success")) {
            if (won) {
                val resultObj = json.optJSONObject("result")
                val names = mutableListOf<String>()
                if (resultObj != null) {
                    // Zero or missing amounts are skipped. For example, granted_exp 120 with
                    // granted_gold 0 yields only "✨ 经验 +120".
                    val expGranted = resultObj.optInt("granted_exp", 0)
                    val goldGranted = resultObj.optInt("granted_gold", 0)
                    if (expGranted > 0) names.add("✨ 经验 +$expGranted")
                    if (goldGranted > 0) names.add("💰 金币 +$goldGranted")
                    val items = resultObj.optJSONArray("granted_items")
                    if (items != null) {
                        // getJSONObject throws on a non-object entry. That jumps to the outer
                        // catch and skips the toast and the refresh.
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            // For example, {"name":"药水","count":2} gives "🎁 药水 ×2", and a missing
                            // count shows ×0.
                            names.add("🎁 ${item.optString("name")} ×${item.optInt("count")}")
                        }
                    }
                }
                // Hero stats are reloaded only when some reward is listed. A win with no rewards
                // skips the reload but still refreshes.
                if (names.isNotEmpty()) {
                    // All reward entries go into a single toast, separated by two spaces.
                    showGameToast(scope, toastMessage, toastType, toastJob, names.joinToString("  "), "success")
                    loadHeroAfterFinish(context)
                }
                // This runs after the hero reload has finished, because loadHeroAfterFinish is
                // suspended here.
                refreshAfterFinish(context, capturedStoryAfterId, scope, myIcon, myName, storyToPlay, mapRefreshTick)
            } else {
                showGameToast(scope, toastMessage, toastType, toastJob, "💔 战斗失败,剧情已退回", "error")
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * 完结后重新拉一次英雄属性,写入 PlayerDataManager。
 */
private suspend fun loadHeroAfterFinish(context: Context) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "get_my_hero")
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            // getJSONObject throws if hero is absent. The empty catch then keeps the earlier
            // PlayerDataManager values.
            val heroObj = json.getJSONObject("hero")
            PlayerDataManager.myLevel.intValue = heroObj.optInt("level", 1)
            PlayerDataManager.myGold.intValue = heroObj.optInt("gold", 0)
            PlayerDataManager.myCurrentHp.intValue = heroObj.optInt("current_hp", 1)
            PlayerDataManager.myMaxHp.intValue = heroObj.optInt("base_hp", 1)
            PlayerDataManager.myCurrentMp.intValue = heroObj.optInt("current_mp", 0)
            PlayerDataManager.myMaxMp.intValue = heroObj.optInt("base_mp", 1)
        }
    } catch (_: Exception) { }
}

/**
 * 完结后做两件事:
 * 1) 地图刷新 tick + 1 (300ms 延迟)
 * 2) 如果有 capturedStoryAfterId,加载后续剧情(800ms 延迟)
 */
private fun refreshAfterFinish(
    context: Context,
    capturedStoryAfterId: String?,
    scope: CoroutineScope,
    myIcon: MutableState<String>,
    myName: MutableState<String>,
    storyToPlay: MutableState<Pair<List<StoryLine>, String>?>,
    mapRefreshTick: MutableIntState
) {
    try {
        // Both delays count from this call, so the tick update at 300ms always comes before the
        // story load at 800ms.
        Handler(Looper.getMainLooper()).postDelayed({
            mapRefreshTick.intValue = mapRefreshTick.intValue + 1
        }, 300)

        // A null, empty or whitespace-only id skips the follow-up load.
        if (!capturedStoryAfterId.isNullOrBlank()) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The main-thread callback only launches the coroutine; loadStoryLines itself runs
                // in the caller's scope.
                scope.launch {
                    loadStoryLines(context, capturedStoryAfterId, myIcon, myName, storyToPlay)
                }
            }, 800)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
