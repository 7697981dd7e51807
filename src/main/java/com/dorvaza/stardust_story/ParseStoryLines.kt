/*
 * Reads the "lines" of a story reply into StoryLine values. The placeholders {player} (in the
 * speaker, the text and a portrait's name) and {player_icon} (a portrait's sprite) become the
 * player's name and portrait image.
 */
package com.dorvaza.stardust_story

import org.json.JSONObject

fun parseStoryLines(json: JSONObject, myName: String, playerIcon: String): List<StoryLine> {
    val arr = json.optJSONArray("lines") ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val line = arr.getJSONObject(i)
        val portraits = line.optJSONArray("portraits")
        StoryLine(
            line.optString("speaker").replace("{player}", myName),
            line.optString("text").replace("{player}", myName),
            (0 until (portraits?.length() ?: 0)).map { j ->
                val p = portraits!!.getJSONObject(j)
                StoryPortrait(
                    p.optString("pos", "center"),
                    p.optString("sprite").replace("{player_icon}", playerIcon),
                    p.optString("name").replace("{player}", myName),
                    p.optBoolean("is_speaker", false)
                )
            }
        )
    }
}
