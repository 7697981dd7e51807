/*
 * Marks every notification read through `ApiClient`. Only when the JSON reply has success true
 * does it reload notifications into the shared loading and list state, call `onAllRead` and show a
 * short toast. Any other reply does nothing.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class MarkAllReadAction(
    private val context: Context,
    private val onAllRead: () -> Unit,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val notifications: MutableState<List<NotificationItem>>,
){
    suspend operator fun invoke(){
        val resultJson = ApiClient.markAllRead(context)
        val resultObj = JSONObject(resultJson)
        if (resultObj.optBoolean("success")) {
            loadNotifications(scope, context, isLoading, notifications)
            onAllRead()
            Toast.makeText(context, "已全部标记为已读", Toast.LENGTH_SHORT).show()
        }
    }
}
