/*
 * Sends one forge request for a single inventory item using the detail's recipe and shows the
 * result as a toast. On success it bumps a shared counter so anything observing that state can
 * react.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState

internal suspend fun madokaGameLifeSkillEnhance(
    context: Context,
    detail: AlchemyDetail,
    queueTick: MutableIntState
) {
    val r = lifeApiPost(context, "forge_item", mapOf(
        "recipe_id" to detail.recipeId.toString(),
        "count" to "1",
        "target_inventory_id" to detail.inventoryId.toString()
    ))
    if (r?.optBoolean("success") == true) {
        Toast.makeText(context, "已提交强化", Toast.LENGTH_SHORT).show()
        // This counter is the only success signal this function gives its caller, and it is left
        // unchanged on any failure.
        queueTick.intValue++
    } else {
        // A null response means the request failed outright, so a network error is shown.
        // Otherwise the server's message is shown, or a default.
        val msg = r?.optString("message", "提交失败") ?: "网络错误"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
