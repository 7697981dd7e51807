/*
 * Sends a new memory with its season, theme, title and content through ApiClient, then toasts the
 * server's message. On success it closes the sheet and calls loadMemories for page 1.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

suspend fun submitClMemory(
    context: Context,
    season: String,
    theme: String,
    title: String,
    text: String,
    showSheet: MutableState<Boolean>,
    memLoading: MutableState<Boolean>,
    memHasMore: MutableState<Boolean>,
    fSeason: MutableState<String>,
    fTheme: MutableState<String>,
    memories: MutableState<List<CmItem>>,
    memPage: MutableIntState
) {
    try {
        val res = ApiClient.post(context, mapOf(
            "action" to "cl_memory_add", "season" to season,
            "theme" to theme, "title" to title, "content" to text
        ))
        val json = JSONObject(res)
        // This toast shows even when success is false.
        Toast.makeText(context, json.optString("message", "发布成功"), Toast.LENGTH_SHORT).show()
        if (json.optBoolean("success")) {
            showSheet.value = false
            loadMemories(context, memLoading, memHasMore, fSeason, fTheme, memories, memPage, 1, true)
        }
    } catch (e: CancellationException) {
        // A cancelled caller (the screen closed) is no network error
        throw e
    } catch (_: Exception) {
        // This also catches a reply that is not valid JSON, because JSONObject throws on it.
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
