/*
 * Fetches the story lines that follow a given story id, parses them with the player's name and a
 * filtered icon, and publishes them, paired with that id, into storyToPlay. If the request fails
 * or the result is empty, storyToPlay is left as it was.
 */
package com.dorvaza.stardust_story

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * 拉取剧情节点:get_story_lines
 * 把后端返回的剧情节点解析成 StoryLine 列表 → 写入 storyToPlay。
 */
suspend fun loadStoryLines(
    context: Context,
    afterId: String,
    myIcon: MutableState<String>,
    myName: MutableState<String>,
    storyToPlay: MutableState<Pair<List<StoryLine>, String>?>
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(context, "get_story_lines", false, mapOf("story_id" to afterId))
        val json = JSONObject(response)
        // Both flags must be true. A missing has_story counts as false, so nothing is published.
        if (json.optBoolean("success") && json.optBoolean("has_story", false)) {
            // 只有图片格式的头像地址才作为主角 icon
            val mIcon = if (myIcon.value.contains(".png", true) ||
                myIcon.value.contains(".jpg", true) ||
                myIcon.value.contains(".jpeg", true) ||
                myIcon.value.contains(".webp", true) ||
                myIcon.value.contains(".svg", true)) {
                // The check is a case-insensitive substring match, so a value like "a.PNG?v=2"
                // passes. Any other value gives an empty icon.
                myIcon.value
            } else {
                ""
            }

            val storyLines = parseStoryLines(json, myName.value, mIcon)

            // An empty list keeps the previous storyToPlay value rather than clearing it.
            if (storyLines.isNotEmpty()) {
                storyToPlay.value = storyLines to afterId
            }
        }
    } catch (e: Exception) {
        // Errors are only printed, and the caller returns normally.
        e.printStackTrace()
    }
}
