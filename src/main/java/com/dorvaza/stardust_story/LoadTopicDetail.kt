/*
 * Loads one NPC topic (get_topic_detail): its text and the actions the topic panel offers.
 * Returns null when the load fails.
 */
package com.dorvaza.stardust_story

import android.content.Context
import org.json.JSONObject

/**
 * Callers get null both for an unsuccessful reply and for any exception, so the two cases look the
 * same to them.
 */
internal suspend fun loadTopicDetail(context: Context, topicId: Int): TopicDetailInfo? {
    return try {
        val json = JSONObject(MadokaGameApiClient.requestGameApi(context, "get_topic_detail", false, mapOf("topic_id" to topicId.toString())))
        // The return null inside the if expression leaves the function before the topic fields are
        // read.
        val t = if (json.optBoolean("success")) json.getJSONObject("topic") else return null
        val arr = t.optJSONArray("actions")
        TopicDetailInfo(
            t.optInt("id"), t.optString("npc_id"), t.optString("title"), t.optString("content"), t.optBoolean("is_submitted"),
            (0 until (arr?.length() ?: 0)).map { i ->
                val a = arr!!.getJSONObject(i)
                // A missing count defaults to 1, so an action with no count still counts as one
                // item; other missing numbers become 0.
                TopicActionInfo(
                    a.optString("type"), a.optString("label"), a.optInt("item_id"), a.optString("item_name"), a.optString("item_icon"),
                    a.optInt("count", 1), a.optString("story_id"), a.optInt("quest_id"), a.optString("map"), a.optInt("x"), a.optInt("y")
                )
            }
        )
    } catch (e: Exception) {
        // Parsing errors, such as a successful reply without a topic object, also end here.
        null
    }
}
