/*
 * The bubble of the NPC the player stands next to (the npc_nearby frame): its line, and buttons to
 * talk (topics, loadTopics), watch its story (loadNpcStory), see its quests and, by its action,
 * open its shop or be healed (healNpc). Talking opens the topic panel: a topic's text and its
 * actions (accept a quest, teleport, hand in an item after a confirm, play a story) run through
 * executeTopicAction.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun NpcBubble(
    npcJson: JSONObject,
    myName: String,
    myIcon: String,
    onOpenQuestPanel: (String) -> Unit,
    onOpenShop: (String) -> Unit,
    onPlayStory: (List<StoryLine>, String) -> Unit,
    onPlayStoryById: (String) -> Unit,
    onRefreshMap: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val npc = GameMapObject(
        0, 0f, 0f, 0f, 0f, npcJson.optString("icon"), npcJson.optString("name"), "npc",
        npcJson.optString("npc_id"), npcJson.optString("dialog"), npcJson.optString("action")
    )
    val dialogLines = npc.dialog.split("|").filter { it.isNotBlank() }
    val currentDisplayText = remember(npc.npcId) { mutableStateOf(dialogLines.firstOrNull() ?: "你好，旅行者！") }
    val showTopicPanel = remember(npc.npcId) { mutableStateOf(false) }
    val topicList = remember(npc.npcId) { mutableStateOf<List<TopicInfo>>(emptyList()) }
    val topicDetail = remember(npc.npcId) { mutableStateOf<TopicDetailInfo?>(null) }
    val confirm = remember { mutableStateOf<ItemConfirmRequest?>(null) }

    fun openTopic(id: Int) = scope.launch { topicDetail.value = loadTopicDetail(context, id) }

    Column(Modifier.fillMaxWidth().background(Color(0xEE2A1240), RoundedCornerShape(14.dp)).padding(12.dp)) {
        Text("${npc.icon} ${npc.name}", color = GamePink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        val detail = topicDetail.value
        if (detail != null) {
            Text("【${detail.title}】", color = GameGold, fontSize = 13.sp)
            Text(detail.content, color = Color.White, fontSize = 13.sp)
            detail.actions.forEach { act ->
                BubbleButton(act.label) {
                    val run = {
                        scope.launch {
                            executeTopicAction(act, detail.id, onPlayStoryById, { openTopic(detail.id) }, context, onRefreshMap)
                        }
                    }
                    if (act.type == "submit_item") confirm.value = ItemConfirmRequest("交出物品", "确定交出 ${act.itemIcon}${act.itemName} ×${act.count} 吗？", { run() })
                    else run()
                }
            }
            BubbleButton("返回话题") { topicDetail.value = null }
        } else if (showTopicPanel.value) {
            topicList.value.forEach { t ->
                BubbleButton((if (t.isRead) "" else "🆕 ") + t.title + if (t.isSubmitted) "（已完成）" else "") { openTopic(t.id) }
            }
            BubbleButton("返回") { showTopicPanel.value = false }
        } else {
            Text(currentDisplayText.value, color = Color.White, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                BubbleButton("交谈") { scope.launch { loadTopics(context, npc, dialogLines, showTopicPanel, topicList, currentDisplayText) } }
                BubbleButton("剧情") { scope.launch { loadNpcStory(context, npc, onOpenQuestPanel, onClose, myIcon, myName, onPlayStory) } }
                BubbleButton("任务") { onOpenQuestPanel(npc.npcId) }
                if (npc.action == "shop") BubbleButton("商店") { onOpenShop(npc.npcId) }
                if (npc.action == "heal") BubbleButton("治疗") { scope.launch { healNpc(context) } }
            }
        }
    }

    confirm.value?.let { req ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(req.title) },
            text = { Text(req.message) },
            confirmButton = { TextButton(onClick = { confirm.value = null; req.onConfirm() }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("取消") } }
        )
    }
}

@Composable
private fun BubbleButton(label: String, onClick: () -> Unit) {
    Text(
        label, color = Color.White, fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp).background(Color(0x33FFFFFF), RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(10.dp, 5.dp)
    )
}
