/*
 * Turns a topic action's type into a game API endpoint and parameters, sends the request and runs
 * follow-up callbacks on success. play_story makes no request. An unrecognised type leaves the
 * endpoint empty, so nothing is sent and no callback fires. On success, submit_item may start a
 * story and accept_quest refreshes the map, both before onActionCompleted. A rejected response
 * shows the server's message, and exceptions other than cancellation show a network-error toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

suspend fun executeTopicAction(
    act: TopicActionInfo,
    topicId: Int,
    onPlayStoryById: (String) -> Unit,
    onActionCompleted: () -> Unit,
    context: Context,
    onRefreshMap: () -> Unit
) {
    try {
        // An empty endpoint means no request should be made.
        var endpoint = ""
        val params = mutableMapOf<String, String>()

        when (act.type) {
            "accept_quest" -> {
                endpoint = "accept_quest"
                params["quest_id"] = act.questId.toString()
            }
            "teleport" -> {
                endpoint = "topic_teleport"
                params["map"] = act.map
                params["x"] = act.x.toString()
                params["y"] = act.y.toString()
            }
            "submit_item" -> {
                endpoint = "submit_topic_item"
                params["topic_id"] = topicId.toString()
                params["item_id"] = act.itemId.toString()
                params["count"] = act.count.toString()
            }
            "play_story" -> {
                // 播放剧情
                onPlayStoryById(act.storyId)
                onActionCompleted()
                return // 播放剧情不需要调用API
            }
        }

        if (endpoint.isNotEmpty()) {
            val txt = MadokaGameApiClient.requestGameApi(context, endpoint, true, params)
            val json = JSONObject(txt)
            if (json.optBoolean("success")) {
                Toast.makeText(context, json.optString("message", "✅ 执行成功"), Toast.LENGTH_SHORT).show()

                // 提交物品后播放剧情
                if (act.type == "submit_item" && act.storyId.isNotBlank()) {
                    onPlayStoryById(act.storyId)
                }

                // 接受任务后刷新地图数据
                if (act.type == "accept_quest") {
                    onRefreshMap()
                }
                // 传送后不刷任务列表
                if (act.type == "teleport") {
                }

                onActionCompleted()
            } else {
                Toast.makeText(context, json.optString("message", "执行失败"), Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: CancellationException) {
        // A cancelled caller (the screen closed) is no network error
        throw e
    } catch (_: Exception) {
        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show()
    }
}
