/*
 * Fetches the collection status and then the achievements through ApiClient, parses each JSON
 * response and writes the results into Compose state holders owned by the caller. Both requests
 * run in sequence inside one try block, so a failure in the first skips the second. The loading
 * flag is cleared at the end whatever happens.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * MeScreen 的 CollectionContent 中加载收藏与成就数据的协程主体。
 */
internal class CollectionLoader(
    private val context: android.content.Context,
    private val collectionItems: MutableState<List<JSONObject>>,
    private val totalItemsCount: MutableIntState,
    private val achievements: MutableState<List<JSONObject>>,
    private val ownedItemsCount: MutableIntState,
    private val isLoading: MutableState<Boolean>
) {
    /**
     * 在协程中从 API 加载收集状态和成就信息。
     */
    suspend fun load() {
            // Any exception from either request or from parsing lands in the catch, and any state
            // already written before it is kept.
            try {
                // 依次获取收藏与成就
                val collectionRes = ApiClient.getCollectionStatus(context)
                val cJson = org.json.JSONObject(collectionRes)
                if (cJson.optBoolean("success")) {
                    // A missing collection array gives an empty list, so totalItemsCount becomes 0
                    // instead of keeping its old value; a missing data object throws instead.
                    val items = cJson.getJSONObject("data").optJSONArray("collection")
                    val list = mutableListOf<JSONObject>()
                    if (items != null) {
                        for (i in 0 until items.length()) list.add(items.getJSONObject(i))
                    }
                    collectionItems.value = list
                    totalItemsCount.intValue = list.size
                }

                val achRes = ApiClient.getAchievements(context)
                val aJson = org.json.JSONObject(achRes)
                // When success is false or absent, the previous achievements and owned count are
                // left unchanged.
                if (aJson.optBoolean("success")) {
                    val data = aJson.getJSONObject("data")
                    val ach = data.optJSONArray("achievements")
                    val list = mutableListOf<JSONObject>()
                    if (ach != null) {
                        for (i in 0 until ach.length()) list.add(ach.getJSONObject(i))
                    }
                    achievements.value = list
                    // The owned count comes from the server rather than from the list size, and is
                    // 0 when the field is absent.
                    ownedItemsCount.intValue = data.optInt("owned_items_count", 0)
                }
            } catch (e: Exception) {
                android.widget.Toast.makeText(context, "网络异常", android.widget.Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after success, an unsuccessful response or an exception alike, so isLoading
                // is cleared in every outcome.
                isLoading.value = false
            }
    }
}
