/*
 * Fetches the block list via ApiClient.getBlocks, stores it in blocksList and reports its size
 * through onCountChanged. isLoading stays true from the start until the finally block. A failed
 * response shows the message or a default text, and an exception shows a network error; in both
 * cases the list and the count keep their previous values.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * 加载拉黑列表
 */
internal suspend fun blocksContentLoadData(
    context: Context,
    onCountChanged: (Int) -> Unit,
    isLoading: MutableState<Boolean>,
    blocksList: MutableState<List<JSONObject>>
) {
    isLoading.value = true
    try {
        val resp = ApiClient.getBlocks(context)
        val json = JSONObject(resp)
        if (json.optBoolean("success")) {
            val dataObj = json.getJSONObject("data")
            val blocksArray = dataObj.optJSONArray("blocks")
            val tempList = mutableListOf<JSONObject>()
            if (blocksArray != null) {
                for (i in 0 until blocksArray.length()) {
                    tempList.add(blocksArray.getJSONObject(i))
                }
            }
            blocksList.value = tempList
            // The count is reported after the list is set, so the two match: three entries report
            // 3, and a missing blocks array reports 0.
            onCountChanged(tempList.size)
        } else {
            Toast.makeText(
                context,
                json.optString("message", "获取失败"),
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}
