/*
 * Fetches the transfer status and copies its fields into the caller's Compose states, with 0 or an
 * empty string for missing keys. isLoadingStatus is set first and cleared at the end. A failed
 * response leaves every state untouched, and exceptions from the request or the parsing are
 * caught, so the flag is still reset.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * 加载传送状态
 */
internal suspend fun loadTransferStatus(
    context: Context,
    isLoadingStatus: MutableState<Boolean>,
    purification: MutableFloatState,
    transferItemId: MutableIntState,
    transferItemName: MutableState<String>,
    normalCooldown: MutableIntState,
    itemCooldown: MutableIntState,
    useItemMode: MutableState<Boolean>
) {
    isLoadingStatus.value = true
    try {
        val resp = ApiClient.getTransferStatus(context)
        try {
            val json = JSONObject(resp)
            if (json.optBoolean("success")) {
                val data = json.getJSONObject("data")
                purification.floatValue = data.optDouble("purification", 0.0).toFloat()
                transferItemId.intValue = data.optInt("transfer_item_id", 0)
                transferItemName.value = data.optString("transfer_item_name", "")
                normalCooldown.intValue = data.optInt("normal_cooldown_days", 0)
                itemCooldown.intValue = data.optInt("item_cooldown_days", 0)
                
                // 根据传送方式自动选择
                        if (transferItemId.intValue > 0 && (purification.floatValue < 100f || normalCooldown.intValue > 0)) {
                            useItemMode.value = true
                        }
            }
        } catch (e: Exception) { }
    } catch (e: Exception) { }
    isLoadingStatus.value = false
}
