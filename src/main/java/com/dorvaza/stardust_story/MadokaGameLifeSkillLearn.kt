/*
 * Learns one item by id and shows the server's own message. On success it replaces the learnable
 * list with a fresh copy from the server.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun madokaGameLifeSkillLearn(
    context: Context,
    item: LearnItemData,
    learnItems: MutableState<List<LearnItemData>>
) {
    val r = lifeApiPost(context, "learn_item", mapOf("learn_id" to item.id))
    if (r?.optBoolean("success") == true) {
        val msg = r.optString("message", "已学会")
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        // 刷新可学习列表
        val refreshed = lifeApiGet(context, "get_learnable_items")
        // A failed refresh keeps the previous list, which may still contain the item just learned.
        if (refreshed?.optBoolean("success") == true) {
            learnItems.value = parseLearnItems(refreshed)
        }
    } else {
        // r is null when the request got no usable reply, so the elvis operator picks the network
        // text. Otherwise the server message or a default is shown.
        val msg = r?.optString("message", "学习失败") ?: "网络错误"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
