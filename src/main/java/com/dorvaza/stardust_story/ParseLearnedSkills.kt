/*
 * Reads a get_learned_skills reply into LearnedSkillData rows: id, name, icon, description, level,
 * whether the skill is equipped, and the hero it belongs to when it is hero-exclusive.
 */
package com.dorvaza.stardust_story

import org.json.JSONObject

internal fun parseLearnedSkills(json: JSONObject): List<LearnedSkillData> {
    val arr = json.optJSONArray("skills") ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        LearnedSkillData(
            o.optInt("id"), o.optString("name"), o.optString("icon"), o.optString("description"), o.optInt("current_level", 1),
            o.optBoolean("is_equipped"), o.optBoolean("is_hero_exclusive"), o.optString("hero_name")
        )
    }
}
