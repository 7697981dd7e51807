/*
 * Sends one guild field edit to the game API and reports the outcome in a short toast. On success
 * the editor closes and the caller's onRefresh receives the saved field and value.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveGuildField(
    context: Context,
    fieldType: String,
    newValue: String,
    onRefresh: (String, String) -> Unit,
    editingType: MutableState<String?>
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "update_guild_info", true, mapOf("field" to fieldType, "value" to newValue))
        val result = JSONObject(response)
        if (result.optBoolean("success")) {
            Toast.makeText(context, result.optString("message", "保存成功"), Toast.LENGTH_SHORT).show()
            // Clearing editingType before onRefresh closes the editor. After a failed save or an
            // exception it is left unchanged, so the editor stays open.
            editingType.value = null
            onRefresh(fieldType, newValue)
        } else {
            Toast.makeText(context, result.optString("message", "保存失败"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
}
