/*
 * Sends npc_heal and reports the result in a short toast, using the server's message when present
 * or a fixed fallback text for success and failure. Any exception shows a network-error toast
 * instead.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import org.json.JSONObject

/**
 * 向 NPC 请求治疗（npc_heal）。
 */
internal suspend fun healNpc(context: Context) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "npc_heal", true)
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            Toast.makeText(context, "💚 ${json.optString("message", "已恢复状态")}", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "❌ ${json.optString("message", "治疗失败")}", Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
}
