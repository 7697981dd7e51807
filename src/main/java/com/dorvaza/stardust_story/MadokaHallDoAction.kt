/*
 * Sends the action and its data to the game API, then reads the JSON reply's success flag to
 * pick the toast.
 */
package com.dorvaza.stardust_story

import org.json.JSONObject

// 执行背包操作请求，成功后关闭物品弹窗并刷新背包
internal suspend fun madokaHallDoAction(
    state: MadokaHallState,
    action: String,
    extraParams: Map<String, String>,
    successMsg: String
) {
    val result = MadokaGameApiClient.requestGameApi(
        context = state.context, action = action, notice = true, data = extraParams
    )
    try {
        // A reply that isn't valid JSON throws here and ends in the network error toast.
        val json = JSONObject(result)
        if (json.optBoolean("success")) {
            android.widget.Toast.makeText(state.context, successMsg, android.widget.Toast.LENGTH_SHORT).show()
            state.itemModalState = null
            state.loadInventory()
        } else {
            // Without a message field, the toast falls back to 操作失败.
            val msg = json.optString("message", "操作失败")
            android.widget.Toast.makeText(state.context, msg, android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {
        android.widget.Toast.makeText(state.context, "网络异常", android.widget.Toast.LENGTH_SHORT).show()
    }
}
