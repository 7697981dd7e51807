/*
 * Asks the server to forget one learned skill by id. On success it reloads the whole learned-skill
 * list into shared state, so the UI reflects the server's view rather than a local edit.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun madokaGameLifeSkillForget(
    context: Context,
    skill: LearnedSkillData,
    learnedSkills: MutableState<List<LearnedSkillData>>
) {
    val r = lifeApiPost(context, "forget_skill", mapOf(
        "skill_id" to skill.id.toString()
    ))
    if (r?.optBoolean("success") == true) {
        Toast.makeText(context, "已忘记该技能", Toast.LENGTH_SHORT).show()
        // If this refresh fails, the old list stays in place and still shows the forgotten skill.
        val refreshed = lifeApiGet(context, "get_learned_skills")
        if (refreshed?.optBoolean("success") == true) {
            learnedSkills.value = parseLearnedSkills(refreshed)
        }
    } else {
        // A null r falls back to the network text, and a failed reply falls back to its message
        // field.
        val msg = r?.optString("message", "操作失败") ?: "网络错误"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
