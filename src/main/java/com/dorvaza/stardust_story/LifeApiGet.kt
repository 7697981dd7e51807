/*
 * Reads life-skill data (learned skills, learnable items, enhance info) from the game API without
 * a network toast and returns the parsed reply, or null when the reply is not JSON.
 */
package com.dorvaza.stardust_story

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

suspend fun lifeApiGet(context: Context, action: String, params: Map<String, String> = emptyMap()): JSONObject? =
    try { JSONObject(MadokaGameApiClient.requestGameApi(context, action, false, params)) } catch (e: JSONException) { null }
