/*
 * Suspending join request for one guild. It posts the request, toasts the server's message, and
 * only on success clears the dialog selection and calls loadGuildSquare with the shared list state.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class JoinGuildAction(
    val context: Context,
    val gId: Int,
    val selectedGuildForDialog: MutableState<JSONObject?>,
    val scope: CoroutineScope,
    val isLoading: MutableState<Boolean>,
    val query: MutableState<String>,
    val guilds: MutableState<List<JSONObject>>
) {
    /**
     * Must be called from a coroutine. A reply that is not JSON makes JSONObject throw before any
     * toast is shown.
     */
    suspend operator fun invoke() {
        val res = ApiClient.post(context, mapOf("action" to "join_guild", "guild_id" to gId.toString()))
        val json = JSONObject(res)
        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
        if (json.optBoolean("success")) {
            selectedGuildForDialog.value = null
            loadGuildSquare(scope, context, isLoading, query, guilds)
        }
    }
}
