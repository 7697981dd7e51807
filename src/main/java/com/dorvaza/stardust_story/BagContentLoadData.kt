/*
 * Fetches the bag's item list through ApiClient.getItemList and publishes it into Compose state.
 * isLoading stays true for the whole request and is cleared in the finally block, whatever the
 * outcome. A failed response shows the server's message as a toast, and any thrown exception shows
 * a generic network-error toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * 加载背包内容（从背包页面加载数据）
 */
internal suspend fun bagContentLoadData(
    context: Context,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>
) {
    isLoading.value = true
    try {
        val resp = ApiClient.getItemList(context)
        val json = JSONObject(resp)
        if (json.optBoolean("success")) {
            val dataObj = json.getJSONObject("data")
            val itemsArray = dataObj.optJSONArray("items")
            val tempList = mutableListOf<JSONObject>()
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    tempList.add(itemsArray.getJSONObject(i))
                }
            }
            // A new list replaces the old contents, so a success response without an items array
            // clears the bag to an empty list.
            items.value = tempList
        } else {
            Toast.makeText(
                context,
                json.optString("message"),
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}
