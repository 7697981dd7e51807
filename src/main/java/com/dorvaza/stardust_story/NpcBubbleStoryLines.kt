/*
 * Fetches the lines of one story from get_story_lines and hands the parsed lines, together with
 * the requested story id, to onPlayStory. Nothing is played unless both success and has_story are
 * true. Any exception, including a malformed response, is only printed, so the caller gets no
 * callback.
 */
package com.dorvaza.stardust_story

import android.content.Context

import org.json.JSONObject

/**
 * 加载某个 story_id 的台词，并解析为 StoryLine 列表，通过 onPlayStory 回调交给外层播放。
 */
internal suspend fun loadStoryLines(
    context: Context,
    storyId: String,
    myIcon: String,
    myName: String,
    onPlayStory: (List<StoryLine>, String) -> Unit
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(
            context, "get_story_lines", false,
            mapOf("story_id" to storyId)
        )
        val json = JSONObject(response)
        if (json.optBoolean("success") && json.optBoolean("has_story", false)) {
            // 仅当头像是图片文件时才作为玩家立绘使用
            val validPlayerIcon = if (myIcon.contains(".png", ignoreCase = true) || myIcon.contains(".jpg", ignoreCase = true) ||
                myIcon.contains(".jpeg", ignoreCase = true) || myIcon.contains(".webp", ignoreCase = true) || myIcon.contains(".svg", ignoreCase = true)
            ) myIcon else ""
            // The icon check is a case-insensitive substring match, so "avatar.PNG" is kept while
            // "star" is replaced by an empty string before parsing.
            val lines = parseStoryLines(json, myName, validPlayerIcon)
            onPlayStory(lines, storyId)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
