/*
 * Sends a like for the given memory item to the server, silently ignoring any response or failure.
 */
package com.dorvaza.stardust_story

import android.content.Context

suspend fun likeCmMemory(context: Context, item: CmItem) {
    try {
        ApiClient.post(
            context,
            mapOf(
                "action" to "cl_memory_like",
                "memory_id" to item.id.toString()
            )
        )
    } catch (_: Exception) {}
}
