/*
 * Flips a learned skill's equipped state on the server and toasts the new state. It then reloads
 * the learned-skill list so every entry matches the server after the change.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun madokaGameLifeSkillToggleEquip(
    context: Context,
    skill: LearnedSkillData,
    learnedSkills: MutableState<List<LearnedSkillData>>
) {
    val r = lifeApiPost(context, "toggle_skill_equip", mapOf(
        "skill_id" to skill.id.toString()
    ))
    if (r?.optBoolean("success") == true) {
        // The toast follows the server's reported flag, not the local skill data. A reply without
        // the flag reads as false and shows the unequipped text.
        val equipped = r.optBoolean("equipped")
        val msg = if (equipped) "已装配" else "已卸下"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        // 刷新已学技能列表
        val refreshed = lifeApiGet(context, "get_learned_skills")
        // If the reload fails, the list keeps its old equip states.
        if (refreshed?.optBoolean("success") == true) {
            learnedSkills.value = parseLearnedSkills(refreshed)
        }
    } else {
        val msg = r?.optString("message", "操作失败") ?: "网络错误"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
