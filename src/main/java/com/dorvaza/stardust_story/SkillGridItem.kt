/*
 * Renders one tappable skill tile in a lazy grid from an entry of a JSON skill array, greyed out
 * and disabled when the hero lacks MP or, for an ultimate, full energy. A tap either fires the
 * skill at once through sendAction or records it as pending in the shared state holders and closes
 * the skill panel so a target can be picked. Those state objects belong to the caller, which reads
 * pendingAction, pendingSkillId and targetMode to finish the action. Content must run inside a
 * LazyGridItemScope with an index inside the skills array.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; every tap writes into the caller's MutableState handles or calls
 * sendAction with action name, target uid and skill id.
 */
class SkillGridItem(
    private val skills: JSONArray,
    private val myHero: JSONObject?,
    private val sendAction: (String, String, Int) -> Unit,
    private val pendingAction: androidx.compose.runtime.MutableState<String>,
    private val pendingSkillId: androidx.compose.runtime.MutableIntState,
    private val targetMode: androidx.compose.runtime.MutableState<String>,
    private val showSkillPanel: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // getJSONObject throws for an out-of-range index or a non-object entry, while the optInt
        // and optString reads below fall back to 0 or an empty string for missing keys.
        val skill = skills.getJSONObject(index)
        val sId = skill.optInt("id")
        val mpCost = skill.optInt("mp_cost")
        val tType = skill.optString("target_type")
        
        // With a null hero, MP and energy count as 0 and the energy cap as 100, so any skill
        // costing MP and every ultimate is disabled.
        val currentMp = myHero?.optInt("mp") ?: 0
        val currentEnergy = myHero?.optInt("energy") ?: 0
        // The 100 fallback applies only to a null hero; a hero object lacking the key yields 0,
        // which lets any energy value pass the ultimate check.
        val maxEnergy = myHero?.optInt("maxEnergy") ?: 100
        val isUlt = skill.optInt("is_ultimate") == 1
        
        // Example: MP 30 against cost 40 disables the tile; an ultimate at energy 80/100 is
        // disabled even with enough MP.
        val isNotEnoughMp = currentMp < mpCost
        val isNotEnoughEnergy = isUlt && currentEnergy < maxEnergy
        val isDisabled = isNotEnoughMp || isNotEnoughEnergy
        
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isDisabled) Color(0x1A000000) else Color(0x1AFF8FAB), 
                    RoundedCornerShape(10.dp)
                )
                .border(
                    1.dp, 
                    if (isDisabled) Color(0x33FFFFFF) else GamePink.copy(alpha = 0.5f), 
                    RoundedCornerShape(10.dp)
                )
                .clickable(enabled = !isDisabled) {
                    // Single-target skills wait for a target pick; area and self skills fire immediately.
                    when {
                        (tType == "ally") -> {
                            // Ally skills enter heal targeting, so the caller expects an ally pick
                            // before sending.
                            pendingAction.value = "skill"
                            pendingSkillId.intValue = sId
                            targetMode.value = "heal"
                            showSkillPanel.value = false
                        }
                        (tType == "all_enemy" || tType == "self" || tType == "all_ally") -> {
                            // Self skills target the hero's own uid, falling back to an empty
                            // string; area skills always send an empty target.
                            sendAction("skill", if (tType == "self") myHero?.optString("uid", "") ?: "" else "", sId)
                        }
                        else -> {
                            // Any other target type, including an empty or unknown one, enters
                            // damage targeting.
                            pendingAction.value = "skill"
                            pendingSkillId.intValue = sId
                            targetMode.value = "damage"
                            showSkillPanel.value = false
                        }
                    }
                }
                .padding(10.dp)
        ) {
            // The half alpha dims the whole row on top of the grey text colours.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.alpha(if (isDisabled) 0.5f else 1f)) {
                Text(
                    text = skill.optString("icon", "✨"), 
                    color = if (isDisabled) Color.Gray else Color.Unspecified,
                    fontSize = 20.sp
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The weight gives the name column the width left after the icon, so long names
                // ellipsize instead of pushing the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = skill.optString("name"), 
                        color = if (isDisabled) Color.Gray else Color.White, 
                        fontSize = 13.sp, 
                        fontWeight = FontWeight.Bold, 
                        maxLines = 1, 
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Red marks the missing resource first; grey means disabled only by
                        // energy; blue is the normal MP colour.
                        val mpColor = if (isNotEnoughMp) Color(0xFFE74C3C) else (if (isDisabled) Color.Gray else Color(0xFF3498DB))
                        Text(
                            text = "MP: $mpCost", 
                            color = mpColor, 
                            fontSize = 11.sp,
                            fontWeight = if (isNotEnoughMp) FontWeight.Bold else FontWeight.Normal
                        )
                        // The energy counter shows only for ultimates, as current over cap, for
                        // example 80/100.
                        if (isUlt) {
                            Spacer(modifier = Modifier.width(8.dp))
                            val energyColor = if (isNotEnoughEnergy) Color(0xFFE74C3C) else (if (isDisabled) Color.Gray else Color(0xFFF1C40F))
                            Text(
                                text = "⚡ $currentEnergy/$maxEnergy", 
                                color = energyColor, 
                                fontSize = 11.sp, 
                                fontWeight = if (isNotEnoughEnergy) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
        }
    }
}
