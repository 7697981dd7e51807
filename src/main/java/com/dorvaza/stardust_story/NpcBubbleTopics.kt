/*
 * Asks get_npc_topics for an NPC's topics and writes the outcome into Compose state owned by the
 * bubble. A non-empty array becomes TopicInfo entries and opens the topic panel. Otherwise the
 * displayed text advances through dialogLines. An unsuccessful response changes no state, and any
 * exception shows a network-error toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * 加载某 NPC 的话题列表，或在无话题时展示默认台词。
 * 通过 showTopicPanel / topicList / currentDisplayText 状态更新气泡 UI。
 */
internal suspend fun loadTopics(
    context: Context,
    npc: GameMapObject,
    dialogLines: List<String>,
    showTopicPanel: MutableState<Boolean>,
    topicList: MutableState<List<TopicInfo>>,
    currentDisplayText: MutableState<String>
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(
            context, "get_npc_topics", false,
            mapOf("npc_id" to npc.npcId)
        )
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            val topicsArr = json.optJSONArray("topics")

            // A missing topics array and an empty one are treated alike and fall through to the
            // default-line rotation.
            if (topicsArr != null && topicsArr.length() > 0) {
                val list = mutableListOf<TopicInfo>()
                for (i in 0 until topicsArr.length()) {
                    // Absent fields become 0, an empty title and false flags. A non-object entry
                    // throws, so no state is updated.
                    val t = topicsArr.getJSONObject(i)
                    list.add(
                        TopicInfo(
                            t.optInt("id"),
                            t.optString("title"),
                            t.optBoolean("is_read", false),
                            t.optBoolean("is_submitted", false)
                        )
                    )
                }
                showTopicPanel.value = true
                topicList.value = list
            } else {
                // 无话题时轮换显示下一句默认台词
                if (dialogLines.isNotEmpty()) {
                    val currentIndex = dialogLines.indexOf(currentDisplayText.value)
                    val nextIndex = if (currentIndex != -1 && currentIndex < dialogLines.lastIndex) {
                        currentIndex + 1
                    } else {
                        0
                    }
                    currentDisplayText.value = dialogLines[nextIndex]
                } else {
                    currentDisplayText.value = "你好，旅行者！"
                }
            }
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络错误，无法获取话题", Toast.LENGTH_SHORT).show()
    }
}
