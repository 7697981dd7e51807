/*
 * Submits a community change and reports the outcome through Compose state and a callback. If the
 * request throws, it reads the user's stats and treats the change as done when the server already
 * shows the selected community; otherwise it shows a retry message. isSubmitting is cleared on
 * every path that finishes normally.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun submitCommunityChange(
    context: android.content.Context,
    useItemMode: MutableState<Boolean>,
    transferItemId: MutableIntState,
    selectedComm: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    onSuccess: (newComm: String) -> Unit,
    showResultMsg: MutableState<String>
) {
    try {
        // Item id 0 is sent when item mode is off; with item mode on and transferItemId 7, 7 is
        // sent.
        val itemId = if (useItemMode.value) transferItemId.intValue else 0
        val resStr = ApiClient.changeCommunity(context, selectedComm.value, itemId)
        if (resStr.isNotBlank()) {
            val json = JSONObject(resStr)
            if (json.optBoolean("success")) {
                // The callback runs under NonCancellable so that, once success is confirmed, it
                // runs even if the caller's coroutine has been cancelled.
                isSubmitting.value = false; withContext(NonCancellable) { notifySuccessAfterSubmit(onSuccess, selectedComm) }
            } else {
                isSubmitting.value = false
                showResultMsg.value = json.optString("message")
            }
        } else {
            // A blank response clears the flag but shows no message and calls no callback.
            isSubmitting.value = false
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic handler, so it is not treated as a network
        // failure and isSubmitting is left unchanged.
        throw e
    } catch (e: Exception) {
        // 只有非取消异常才进入兜底检查
        isSubmitting.value = false
        // The change may have been applied even though the request threw, so the current profile
        // is checked and success reported on a match.
        try {
            val meRes = ApiClient.getMeStats(context)
            val meJson = JSONObject(meRes)
            if (meJson.optBoolean("success")) {
                val userObj = meJson.getJSONObject("data").getJSONObject("user")
                if (userObj.optString("community", "") == selectedComm.value) {
                    withContext(NonCancellable) { notifySuccessAfterCheck(onSuccess, selectedComm) }
                    return
                }
            }
        } catch (ignored: Exception) {}
        // This runs on a mismatch, an unsuccessful stats response or any failure of the check
        // itself.
        showResultMsg.value = "网络开小差了，请稍后重试"
    }
}
