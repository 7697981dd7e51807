/*
 * Sends a purchase request for a shop item and, on success, sets the new gold total in both the
 * passed state and PlayerDataManager, then lowers the stock shown in the list. After that it
 * reloads the shop and notifies the caller. A rejected purchase shows the server's message, and
 * any thrown exception, including a response that fails to parse, shows a network-error toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun buyShopItem(
    context: Context,
    buyItem: ShopItemInfo,
    qty: Int,
    onPurchaseSuccess: () -> Unit,
    myGold: MutableIntState,
    shopItems: MutableState<List<ShopItemInfo>>,
    scope: CoroutineScope,
    npcId: String,
    isLoading: MutableState<Boolean>
) {
    try {
        val txt = MadokaGameApiClient.requestGameApi(context, "buy_shop_item", true, mapOf("shop_id" to buyItem.shopId.toString(), "quantity" to qty.toString()))
        val buyRes = JSONObject(txt)
        if (buyRes.optBoolean("success")) {
            Toast.makeText(context, buyRes.optString("message", "购买成功"), Toast.LENGTH_SHORT).show()
            // If the response omits new_gold, the total is computed locally: with gold 100, price
            // 30 and qty 2, the result is 40.
            val newGold = buyRes.optInt("new_gold", myGold.intValue - buyItem.price * qty)
            myGold.intValue = newGold
            PlayerDataManager.myGold.intValue = newGold
            // Negative stock means unlimited, so only finite stock is reduced
            shopItems.value = shopItems.value.map {
                if (it.shopId == buyItem.shopId) it.copy(stock = if (it.stock >= 0) it.stock - qty else it.stock)
                else it
            }
            // The shop is reloaded after the local stock edit, and onPurchaseSuccess fires only
            // after this call returns.
            loadShop(scope, context, npcId, isLoading, myGold, shopItems, true)
            onPurchaseSuccess()
        } else {
            Toast.makeText(context, buyRes.optString("message", "购买失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
}
