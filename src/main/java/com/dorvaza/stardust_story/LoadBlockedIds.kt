/*
 * Reads the ids of the users I have blocked from the block list; a failed request gives none.
 */
package com.dorvaza.stardust_story

import android.content.Context
import org.json.JSONObject

suspend fun loadBlockedIds(context: Context): Set<Int> = try {
    val blocks = JSONObject(ApiClient.getBlocks(context)).getJSONObject("data").getJSONArray("blocks")
    (0 until blocks.length()).map { blocks.getJSONObject(it).getInt("id") }.toSet()
} catch (e: Exception) {
    emptySet()
}
