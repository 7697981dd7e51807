/*
 * Launches loading of an NPC's shop (get_npc_shop): the goods into shopItems and the player's gold
 * into myGold and PlayerDataManager. A refresh leaves the loading flag alone, so the grid stays.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun loadShop(
    scope: CoroutineScope,
    context: Context,
    npcId: String,
    isLoading: MutableState<Boolean>,
    myGold: MutableIntState,
    shopItems: MutableState<List<ShopItemInfo>>,
    isRefresh: Boolean
) {
    scope.launch {
        if (!isRefresh) isLoading.value = true
        try {
            val json = JSONObject(MadokaGameApiClient.requestGameApi(context, "get_npc_shop", false, mapOf("npc_id" to npcId)))
            if (json.optBoolean("success")) {
                val arr = json.optJSONArray("items")
                shopItems.value = (0 until (arr?.length() ?: 0)).map { i ->
                    val o = arr!!.getJSONObject(i)
                    ShopItemInfo(o.optInt("shop_id"), o.optInt("item_id"), o.optString("name"), o.optString("icon"), o.optInt("price"), o.optInt("stock", -1))
                }
                myGold.intValue = json.optInt("gold", myGold.intValue)
                PlayerDataManager.myGold.intValue = myGold.intValue
            }
        } catch (_: Exception) {
        } finally {
            isLoading.value = false
        }
    }
}
