/*
 * Sends a block toggle for one uid. On success it shows a confirmation toast and reloads the block
 * list through loadBlocks with the caller's state holders. On failure it shows the server's
 * message as a toast, or a default text when the message is absent, and the list is left
 * unchanged.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * 解除单条拉黑，并立即刷新拉黑列表
 */
internal suspend fun toggleBlockAndRefresh(
    context: Context,
    uid: Int,
    scope: CoroutineScope,
    onCountChanged: (Int) -> Unit,
    isLoading: MutableState<Boolean>,
    blocksList: MutableState<List<JSONObject>>
) {
    val resp = ApiClient.toggleBlock(context, uid)
    val json = JSONObject(resp)
    if (json.optBoolean("success")) {
        Toast.makeText(context, "已解除拉黑", Toast.LENGTH_SHORT).show()
        // 刷新列表
        loadBlocks(scope, context, onCountChanged, isLoading, blocksList)
    } else {
        Toast.makeText(
            context,
            json.optString("message", "操作失败"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
