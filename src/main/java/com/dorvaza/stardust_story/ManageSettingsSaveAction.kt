/*
 * Sends the edited name and description for guildId, then shows a toast and calls onRefreshAll
 * only when the JSON reply's success flag is true. Any other reply does nothing.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ManageSettingsSaveAction(private val context: Context, private val guildId: Int, private val onRefreshAll: () -> Unit, private val name: MutableState<String>, private val desc: MutableState<String>) {
    suspend operator fun invoke() {
        val res = ApiClient.updateGuildInfo(context, guildId, name.value, desc.value)
        // JSONObject throws if res is not valid JSON.
        if (JSONObject(res).optBoolean("success")) {
            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
            onRefreshAll()
        }
    }
}
