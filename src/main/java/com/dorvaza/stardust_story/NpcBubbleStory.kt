/*
 * Asks get_npc_story what an NPC offers and routes the answer: a deliverable quest opens the quest
 * panel, a story is parsed and passed to onPlayStory, and neither produces a toast. onClose runs
 * only on the quest and story paths, after the matching callback. The bubble therefore stays open
 * when there is no story, when the response is unsuccessful, or when an error occurs.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import org.json.JSONObject

/**
 * 加载 NPC 当前剧情，若有可交付任务则打开任务面板并关闭气泡，否则若有剧情则通过 onPlayStory 播放并关闭气泡。
 */
internal suspend fun loadNpcStory(
    context: Context,
    npc: GameMapObject,
    onOpenQuestPanel: (String) -> Unit,
    onClose: () -> Unit,
    myIcon: String,
    myName: String,
    onPlayStory: (List<StoryLine>, String) -> Unit
) {
    try {
        val response = MadokaGameApiClient.requestGameApi(
            context, "get_npc_story", false,
            mapOf("npc_id" to npc.npcId)
        )
        val json = JSONObject(response)
        if (json.optBoolean("success")) {
            // The quest check comes first, so a response flagged with both a quest and a story
            // opens only the quest panel.
            if (json.optBoolean("has_deliverable_quest", false)) {
                onOpenQuestPanel(npc.npcId)
                onClose()
                return
            }
            if (!json.optBoolean("has_story", false)) {
                Toast.makeText(context, "暂时没有新的剧情", Toast.LENGTH_SHORT).show()
                return
            }
            val storyId = json.optString("story_id", "")
            // 仅当头像是图片文件时才作为玩家立绘使用
            val validPlayerIcon = if (myIcon.contains(".png", ignoreCase = true) || myIcon.contains(".jpg", ignoreCase = true) ||
                myIcon.contains(".jpeg", ignoreCase = true) || myIcon.contains(".webp", ignoreCase = true) || myIcon.contains(".svg", ignoreCase = true)
            ) myIcon else ""
            val lines = parseStoryLines(json, myName, validPlayerIcon)
            onPlayStory(lines, storyId)
            onClose()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "剧情加载失败", Toast.LENGTH_SHORT).show()
    }
}
