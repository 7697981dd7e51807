/*
 * Fetches the story for one map NPC. The whole JSON reply is stored in shared state, but only when
 * it reports success.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun madokaGameNpcStory(
    context: Context,
    npc: GameMapObject,
    npcState: MutableState<JSONObject?>
) {
    // Any request or parse error is swallowed, so npcState simply keeps its old value.
    try {
        val resp = MadokaGameApiClient.requestGameApi(context, "get_npc_story", false, mapOf(
            "npc_id" to npc.npcId
        ))
        val json = JSONObject(resp)
        if (json.optBoolean("success")) {
            npcState.value = json
        }
    } catch (_: Exception) {}
}
