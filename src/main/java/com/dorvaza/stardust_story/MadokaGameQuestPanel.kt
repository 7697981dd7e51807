/*
 * An NPC's quest panel: the quests it gives (loadNpcQuestData), the chosen one's text, goals with
 * progress and rewards, and one button that accepts it, hands it in once its goals are met, or
 * reads "进行中" while it runs (submitOrAcceptQuest).
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Holds the NPC's quest list, the selected quest id and a loading flag in remembered state, and
 * has loadNpcQuestData fill all three when npcId is first set or changes. The list is drawn as
 * tappable titles, and the quest whose id matches the selection gets its description, conditions,
 * rewards and one action button. The button passes the same state holders to submitOrAcceptQuest,
 * together with onRefreshMap.
 */
@Composable
internal fun MadokaGameQuestPanel(npcId: String, onRefreshMap: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as true, so the empty-list hint does not show before the first load has finished.
    val isLoading = remember { mutableStateOf(true) }
    val quests = remember { mutableStateOf<List<NpcQuestInfo>>(emptyList()) }
    // 0 means no quest is selected; the lookup below then finds nothing and no detail is drawn.
    val selectedQuestId = remember { mutableIntStateOf(0) }
    // Keyed on npcId, so opening the panel for another NPC loads again. The panel's scope is
    // passed along with the states.
    LaunchedEffect(npcId) { loadNpcQuestData(scope, context, npcId, isLoading, quests, selectedQuestId) }

    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(20.dp).background(Color(0xF02A1240), RoundedCornerShape(16.dp)).clickable(enabled = false) {}.padding(16.dp)) {
            Row {
                Text("📜 任务", color = GameGold, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("关闭", color = Color.White, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClose))
            }
            Spacer(Modifier.height(8.dp))
            // The hint shows only when loading has finished and the list is still empty.
            if (!isLoading.value && quests.value.isEmpty()) Text("暂时没有可接的任务", color = Color(0x99FFFFFF), fontSize = 13.sp)
            quests.value.forEach { q ->
                val selected = q.id == selectedQuestId.intValue
                Text(
                    (if (q.isMain) "【主线】" else "【支线】") + q.title, color = if (selected) GamePink else Color.White, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable { selectedQuestId.intValue = q.id }.padding(vertical = 4.dp)
                )
            }
            quests.value.find { it.id == selectedQuestId.intValue }?.let { q ->
                Spacer(Modifier.height(6.dp))
                Text(q.desc, color = Color(0xCCFFFFFF), fontSize = 13.sp)
                q.conditions.forEach { Text("· ${it.targetName} ${it.progress}/${it.target}", color = Color.White, fontSize = 12.sp) }
                // Experience and gold appear only when above zero, followed by every reward item,
                // for example "经验 +50  金币 +20  🍎苹果 ×2". With none of these, the 奖励 line is
                // skipped.
                val rewards = listOfNotNull(
                    if (q.rewardExp > 0) "经验 +${q.rewardExp}" else null,
                    if (q.rewardGold > 0) "金币 +${q.rewardGold}" else null
                ) + q.rewardItems.map { "${it.icon}${it.name} ×${it.count}" }
                if (rewards.isNotEmpty()) Text("奖励：" + rewards.joinToString("  "), color = GameGold, fontSize = 12.sp)
                // The reject reason shows only for a quest not yet accepted (status -1) that
                // cannot be accepted and has a non-empty reason.
                if (q.playerStatus == -1 && !q.canAccept && q.rejectReason.isNotEmpty()) Text(q.rejectReason, color = Color(0xFFFF8A8A), fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // Status 1 means ready to hand in, and status -1 with canAccept means acceptable.
                // Any other status shows 进行中 on a grey, disabled button.
                val enabled = q.playerStatus == 1 || (q.playerStatus == -1 && q.canAccept)
                Text(
                    when (q.playerStatus) { 1 -> "提交任务"; -1 -> "接受任务"; else -> "进行中" },
                    color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally).background(if (enabled) GamePink else Color(0xFF555555), RoundedCornerShape(10.dp))
                        .clickable(enabled = enabled) {
                            // Gets the panel's state holders so the quest list can be reloaded,
                            // and onRefreshMap so the map can be refreshed.
                            scope.launch { submitOrAcceptQuest(q, context, scope, npcId, isLoading, quests, selectedQuestId, onRefreshMap) }
                        }.padding(24.dp, 8.dp)
                )
            }
        }
    }
}
