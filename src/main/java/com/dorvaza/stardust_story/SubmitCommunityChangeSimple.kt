/*
 * Submits a community change without a fallback check: success calls onSuccess, a refusal shows
 * the server's message, and any exception, including a blank or malformed response, shows a
 * generic network message.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun submitCommunityChangeSimple(
    context: android.content.Context,
    useItemMode: MutableState<Boolean>,
    transferItemId: MutableIntState,
    selectedComm: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    onSuccess: (newComm: String) -> Unit,
    showResultMsg: MutableState<String>
) {
    try {
        val itemId = if (useItemMode.value) transferItemId.intValue else 0
        val resStr = ApiClient.changeCommunity(context, selectedComm.value, itemId)
        val json = JSONObject(resStr)
        // isSubmitting is not reset on success, so the flag stays as the caller set it.
        if (json.optBoolean("success")) onSuccess(selectedComm.value)
        else {
            isSubmitting.value = false
            showResultMsg.value = json.optString("message")
        }
    } catch (e: Exception) {
        isSubmitting.value = false
        showResultMsg.value = "网络开了小差"
    }
}
