/*
 * Sends the trimmed character name and hero id to the create_character game API and reads the JSON
 * reply. On success it closes the confirm dialog and passes the name and id to onCreateCharacter.
 * On failure it shows the server message, or a network error, and clears showConfirm and
 * isSubmitting so the user can submit again.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitMadokaCharacter(
    hero: MadokaCreateHero,
    context: Context,
    onCreateCharacter: (String, Int) -> Unit,
    characterName: MutableState<String>,
    showConfirm: MutableState<Boolean>,
    toastText: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
) {
    try {
        val fields = mapOf("character_name" to characterName.value.trim(), "hero_id" to hero.id.toString())
        val raw = MadokaGameApiClient.requestGameApi(context, "create_character", true, fields)
        val payload = JSONObject(raw)
        // optBoolean gives false when the key is missing, so a reply without it counts as a
        // failure.
        if (payload.optBoolean("success")) {
            showConfirm.value = false
            onCreateCharacter(characterName.value.trim(), hero.id)
            return
        }
        showToast(toastText, payload.optString("message", "创建失败"))
        showConfirm.value = false
        isSubmitting.value = false
    } catch (e: Exception) {
        // This also catches a JSONObject parse error from a non-JSON reply.
        showToast(toastText, "网络异常，请重试")
        showConfirm.value = false
        isSubmitting.value = false
    }
}
