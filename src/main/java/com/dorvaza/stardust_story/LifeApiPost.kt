/*
 * Posts a life-skill action (learn, forget, equip, forge, claim) with its data to the game API and
 * returns the parsed reply, or null when the reply is not JSON.
 */
package com.dorvaza.stardust_story

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

suspend fun lifeApiPost(context: Context, action: String, data: Map<String, String>): JSONObject? =
    try { JSONObject(MadokaGameApiClient.requestGameApi(context, action, true, data)) } catch (e: JSONException) { null }
