/*
 * Submits a new guild built from the entered name and tagline and a fixed icon. On success it
 * shows a toast, refreshes the cached gold and level, and calls onSuccess. A reported failure or
 * any exception instead clears isSubmitting so the form can be sent again. On success isSubmitting
 * is left for the caller.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun madokaGameCreateGuildSubmit(context: Context, onSuccess: () -> Unit, name: MutableState<String>, tagline: MutableState<String>, isSubmitting: MutableState<Boolean>) {
    try {
        val params = mapOf("name" to name.value, "tagline" to tagline.value, "icon" to "🌸")
        val result = MadokaGameApiClient.requestGameApi(context, "create_guild", true, params)
        val json = JSONObject(result)
        if (json.optBoolean("success")) {
            Toast.makeText(context, "创建成功", Toast.LENGTH_SHORT).show()
            // Refresh the hero's gold and level; failures here do not block success
            try {
                val p = MadokaGameApiClient.requestGameApi(context, "get_my_hero", false)
                val j = JSONObject(p)
                if (j.optBoolean("success")) {
                    val h = j.getJSONObject("hero")
                    // Missing fields fall back to 0 gold and level 1.
                    PlayerDataManager.myGold.intValue = h.optInt("gold", 0)
                    PlayerDataManager.myLevel.intValue = h.optInt("level", 1)
                }
            } catch (e: Exception) {}
            onSuccess()
        } else {
            Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
            isSubmitting.value = false
        }
    } catch (e: Exception) {
        isSubmitting.value = false
    }
}
