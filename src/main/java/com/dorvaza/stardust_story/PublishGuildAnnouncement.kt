/*
 * Publishes a guild announcement and acts only when the JSON reply's success flag is true.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun publishGuildAnnouncement(context: Context, guildId: Int, onRefreshData: () -> Unit, announcementContent: MutableState<String>) {
    val res = ApiClient.publishGuildAnn(context, guildId, announcementContent.value)
    // A missing success field reads as false, so nothing is shown and the typed text is kept.
    if (JSONObject(res).optBoolean("success")) {
        Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show()
        // Clearing the shared state empties the bound input before the caller reloads.
        announcementContent.value = ""; onRefreshData()
    }
}
