/*
 * Launches loading of an NPC's quests (get_npc_quests) into the quest panel's list, keeping the
 * selected quest when it is still listed and else selecting the first one.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun loadNpcQuestData(
    scope: CoroutineScope,
    context: Context,
    npcId: String,
    isLoading: MutableState<Boolean>,
    quests: MutableState<List<NpcQuestInfo>>,
    selectedQuestId: MutableIntState
) {
    // The coroutine is launched without checking isLoading, so two quick calls run two requests
    // and the later reply to finish decides the list.
    scope.launch {
        isLoading.value = true
        try {
            val json = JSONObject(MadokaGameApiClient.requestGameApi(context, "get_npc_quests", false, mapOf("npc_id" to npcId)))
            // When success is false the previous quests and selection stay as they were.
            if (json.optBoolean("success")) {
                // The quests array sits at the top level of this reply, not under a data object.
                val arr = json.optJSONArray("quests")
                quests.value = (0 until (arr?.length() ?: 0)).map { i ->
                    val q = arr!!.getJSONObject(i)
                    val goals = q.optJSONArray("conditions")
                    val rewards = q.optJSONArray("reward_items")
                    // A missing player_status becomes -1, distinct from any status the server
                    // sends, while other missing numbers become 0 and missing text an empty
                    // string.
                    NpcQuestInfo(
                        q.optInt("id"), q.optString("title"), q.optString("desc"), q.optBoolean("is_main"),
                        q.optInt("player_status", -1), q.optBoolean("can_accept"), q.optString("reject_reason"),
                        (0 until (goals?.length() ?: 0)).map { j ->
                            val g = goals!!.getJSONObject(j)
                            // A quest without a conditions array gets an empty goal list, and one
                            // without reward_items an empty reward list.
                            QuestGoal(g.optString("target_name"), g.optInt("progress"), g.optInt("target"))
                        },
                        q.optInt("reward_exp"), q.optInt("reward_gold"),
                        (0 until (rewards?.length() ?: 0)).map { j ->
                            val r = rewards!!.getJSONObject(j)
                            QuestRewardItem(r.optString("name"), r.optString("icon"), r.optInt("count"))
                        }
                    )
                }
                // The selection survives a reload only if its id is still listed: with quest 7
                // selected and ids [3, 5] returned, the selection moves to 3; an empty list sets
                // it to 0.
                if (quests.value.none { it.id == selectedQuestId.intValue }) selectedQuestId.intValue = quests.value.firstOrNull()?.id ?: 0
            }
        } catch (_: Exception) {
        } finally {
            // Exceptions are swallowed silently, so finally is where the loading flag is cleared
            // on every path.
            isLoading.value = false
        }
    }
}
