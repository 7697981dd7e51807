/*
 * Posts a create request with two character ids and a quote, then shows the server's reply in a
 * toast; only on success does it close the create sheet and bump a counter that other code can
 * watch to reload.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// 创建 CP
internal suspend fun createMadokaCp(
    context: Context,
    name: String,
    char1: String,
    char2: String,
    quote: String,
    showCreateSheet: MutableState<Boolean>,
    cpRefreshKey: MutableState<Int>,
) {
    // Any failure, including a reply that is not valid JSON, is swallowed silently with no toast.
    try {
        val params = mapOf(
            "action" to "madoka_cp_create",
            "name" to name,
            "char1_id" to char1,
            "char2_id" to char2,
            "quote" to quote
        )
        val resp = ApiClient.post(context, params)
        val json = JSONObject(resp)
        if (json.optBoolean("success")) {
            showCreateSheet.value = false
            Toast.makeText(context, json.optString("message", "✦ 新星已织入星图！"), Toast.LENGTH_SHORT).show()
            cpRefreshKey.value++
        } else {
            Toast.makeText(context, json.optString("message", "创建失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {}
}
