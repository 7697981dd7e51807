/*
 * Sends a gift request for the selected item to targetUserId and shows the server's message. On
 * success it calls onSuccess and leaves isSubmitting unchanged. On refusal or any exception it
 * clears isSubmitting, which enables the grid taps again.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitGift(
    context: Context,
    targetUserId: Int,
    onSuccess: () -> Unit,
    selectedItemId: MutableState<Int?>,
    isSubmitting: MutableState<Boolean>,
) {
    try {
        val result: String = ApiClient.giftItem(
            context,
            checkNotNull(
                selectedItemId.value
            ),
            targetUserId
        )
        val response: JSONObject = JSONObject(result)
        Toast.makeText(
            context,
            response.optString("message"),
            Toast.LENGTH_SHORT
        ).show()
        if (response.optBoolean("success")) onSuccess() else isSubmitting.value = false
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "\u7f51\u7edc\u5f02\u5e38",
            Toast.LENGTH_SHORT
        ).show()
        isSubmitting.value = false
    }
}
