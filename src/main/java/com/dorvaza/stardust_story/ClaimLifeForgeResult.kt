/*
 * Claims a finished forge queue entry by its queue id through lifeApiPost and shows the result in
 * a toast. On success it increments the queue tick.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

internal suspend fun claimLifeForgeResult(context: Context, q: LifeForgeQueueItem, queueTick: MutableIntState) {
    val data = mapOf("queue_id" to q.queueId.toString())
    val res = lifeApiPost(context, "claim_forge_result", data)
    if (res?.optBoolean("success") == true) {
        Toast.makeText(context, "已领取", Toast.LENGTH_SHORT).show()
        queueTick.intValue += 1
    } else {
        // A null result shows the network-error text, while a response without success shows its
        // own message or the default.
        Toast.makeText(context, res?.optString("message", "领取失败") ?: "网络错误", Toast.LENGTH_SHORT).show()
    }
}
