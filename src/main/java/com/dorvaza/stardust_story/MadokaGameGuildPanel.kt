/*
 * The guild panel for a member (refreshGuildDetail on opening and on 刷新, which also opens the guild
 * chat channel by setting the guild id; "你已不在任何公会中" closes it). Tabs: 概况 — name and
 * tagline (the leader and vice leaders edit them, saveGuildField), the gold pool (claimGuildGold),
 * the activity feed, leaving and, for the leader, disbanding after typing the guild name; 成员 — members with the
 * leader's appoint/revoke vice leader, kick and transfer, and the join applications to accept or
 * reject; 建筑 — buildings with costs and conditions and the countdown of the upgrade queue
 * (upgradeGuildBuilding); 任务 — guild quests with progress and claiming (claimGuildQuest);
 * 副本 — the dungeons, their rooms and entering a fight (madokaGameStartDungeonBattle).
 */
package com.dorvaza.stardust_story

import android.content.Context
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * There is no branch for "dungeons" below. It reaches the dungeon tab through `else`, as would any
 * unmatched key.
 */
private val TABS = listOf("info" to "概况", "members" to "成员", "buildings" to "建筑", "quests" to "任务", "dungeons" to "副本")

/**
 * Holds the guild detail and its parsed parts locally. Every action that changes the guild ends by
 * bumping refreshTick, which re-fetches everything.
 */
@Composable
internal fun MadokaGameGuildPanel(myUserId: Int, currentOpenGuildId: MutableIntState, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf("info") }
    val guildDetail = remember { mutableStateOf<JSONObject?>(null) }
    val guildFeeds = remember { mutableStateOf<JSONArray?>(null) }
    // refresh increments this, and the LaunchedEffect keyed on it re-fetches. claimGuildGold and
    // claimGuildQuest receive it directly.
    val refreshTick = remember { mutableIntStateOf(0) }
    // Null means no edit prompt is shown; otherwise it is "name" or "tagline" and picks the
    // prompt's title.
    val editingType = remember { mutableStateOf<String?>(null) }
    val editText = remember { mutableStateOf("") }
    val showDisband = remember { mutableStateOf(false) }
    val disbandText = remember { mutableStateOf("") }
    val buildings = remember { mutableStateOf<List<MadokaGameGuildBuilding>>(emptyList()) }
    val queue = remember { mutableStateOf<BuildingQueue?>(null) }
    // A single holder kept across refreshes. dungeons is replaced on each load, while rooms
    // fetched per dungeon stay until fetched again.
    val dungeonState = remember { GuildDungeonState() }
    // Used for leaving and disbanding. It zeroes currentOpenGuildId before closing, whereas the
    // scrim and 关闭 call plain onClose and keep the id.
    val closeGuild = { currentOpenGuildId.intValue = 0; onClose() }
    val refresh: () -> Unit = { refreshTick.intValue++ }

    // Runs on first composition (tick 0) and after each refresh. A new tick cancels a fetch still
    // running from the previous one.
    LaunchedEffect(refreshTick.intValue) {
        refreshGuildDetail(context, { currentOpenGuildId.intValue = it }, onClose, guildDetail, guildFeeds)
        // If the fetch left the detail null, buildings, queue and dungeons keep their previous
        // values.
        val detail = guildDetail.value ?: return@LaunchedEffect
        buildings.value = parseBuildings(detail.optJSONArray("buildings"))
        // A detail without "queue" sets null, which stops the countdown effect below.
        queue.value = detail.optJSONObject("queue")?.let {
            BuildingQueue(it.optString("building_key"), it.optInt("target_level"), it.optString("started_at"), it.optString("finish_at"), it.optInt("remaining"), it.optInt("total_seconds"))
        }
        dungeonState.dungeons = parseDungeons(detail.optJSONArray("dungeons"))
    }
    // 升级倒计时，到点后重新读取公会
    LaunchedEffect(queue.value) {
        val q = queue.value ?: return@LaunchedEffect
        // Each step assigns a copy with a smaller remaining. The new value differs from the key,
        // so the effect restarts and waits another second.
        delay(1000)
        // For example, remaining 3 becomes 2, then 1. At 1 the queue is set to null and refresh()
        // re-reads the guild, so the zero second is never shown.
        queue.value = if (q.remaining > 1) q.copy(remaining = q.remaining - 1) else null.also { refresh() }
    }

    val detail = guildDetail.value
    // An empty object stands in before loading, so the header shows only "Lv.1" with a blank icon
    // and name.
    val guild = detail?.optJSONObject("guild") ?: JSONObject()
    // Empty while loading, so neither the leader nor the vice leader controls appear before the
    // detail arrives.
    val myRole = detail?.optString("my_role") ?: ""
    val isLeader = myRole == "leader"

    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(12.dp).background(Color(0xF02A1240), RoundedCornerShape(16.dp)).clickable(enabled = false) {}.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${guild.optString("icon")} ${guild.optString("name")}  Lv.${guild.optInt("level", 1)}", color = GameGold, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("刷新", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(end = 14.dp).clickable(onClick = refresh))
                Text("关闭", color = Color.White, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClose))
            }
            Row(Modifier.padding(vertical = 8.dp)) { TABS.forEach { (key, label) -> GuildTab(label, tab.value == key) { tab.value = key } } }
            // One scroll state is shared by every tab, so switching tabs keeps the scroll
            // position.
            Column(Modifier.fillMaxWidth().height(520.dp).verticalScroll(rememberScrollState())) {
                // Every tab waits for the detail; until it arrives only "加载中..." shows.
                if (detail == null) Text("加载中...", color = Color(0x99FFFFFF), fontSize = 13.sp)
                else when (tab.value) {
                    "info" -> {
                        GuildLine("宣言：${guild.optString("tagline")}")
                        // Both buttons prefill the prompt with the current value of the field
                        // being edited.
                        if (myRole == "leader" || myRole == "vice") Row {
                            GuildButton("改名") { editingType.value = "name"; editText.value = guild.optString("name") }
                            GuildButton("改宣言") { editingType.value = "tagline"; editText.value = guild.optString("tagline") }
                        }
                        val gold = detail.optJSONObject("gold") ?: JSONObject()
                        // Missing bounds default to 10 and 500. The line shows minAmount up to
                        // realMax, not maxAmount.
                        val goldInfo = GuildGoldInfo(gold.optInt("guild_gold"), gold.optInt("min_amount", 10), gold.optInt("max_amount", 500), gold.optInt("real_max"), gold.optBoolean("can_claim"), gold.optInt("last_amount"))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            GuildLine("💰 金币池 ${goldInfo.guildGold} · 可领 ${goldInfo.minAmount}~${goldInfo.realMax}", Modifier.weight(1f))
                            // When canClaim is false the button is disabled and reads 已领取.
                            GuildButton(if (goldInfo.canClaim) "领取" else "已领取", goldInfo.canClaim) {
                                // Besides refresh and refreshTick, claimGuildGold gets a callback
                                // that launches a feed-only reload.
                                scope.launch { claimGuildGold(context, { scope.launch { refreshGuildFeed(context, guildFeeds) } }, refresh, refreshTick) }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("📜 公会动态", color = GamePink, fontSize = 14.sp)
                        val feeds = guildFeeds.value
                        if (feeds == null || feeds.length() == 0) GuildLine("暂无动态")
                        else for (i in 0 until feeds.length()) feeds.optJSONObject(i)?.let { GuildLine("${it.optString("time")}  ${it.optString("text")}") }
                        Spacer(Modifier.height(8.dp))
                        Row {
                            GuildButton("退出公会") { scope.launch { leaveGuild(context, closeGuild) } }
                            if (isLeader) GuildButton("解散公会") { disbandText.value = ""; showDisband.value = true }
                        }
                    }
                    "members" -> {
                        parseMembers(detail.optJSONArray("members")).forEach { m ->
                            GuildLine("${m.icon} ${m.name}  Lv.${m.level}  ${roleName(m.role)}  贡献 ${m.contrib}" + if (m.online) " 🟢" else "")
                            // The leader's controls are shown on every member row except the
                            // leader's own. The vice leader button toggles by role.
                            if (isLeader && m.id != myUserId) Row {
                                if (m.role == "vice") GuildButton("撤销副会长") { scope.launch { revokeViceLeader(context, m.id, refresh) } }
                                else GuildButton("任命副会长") { scope.launch { appointViceLeader(context, m.id, refresh) } }
                                GuildButton("踢出") { scope.launch { kickMember(context, m.id, refresh) } }
                                GuildButton("转让会长") { scope.launch { transferLeader(context, m.id, refresh) } }
                            }
                        }
                        val applies = parseApplies(detail.optJSONArray("applications"))
                        if (applies.isNotEmpty()) Text("📨 入会申请", color = GamePink, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                        applies.forEach { a ->
                            GuildLine("${a.name}  Lv.${a.level}  ${a.time}：${a.msg}")
                            Row {
                                // Both results ignore their arguments and just refresh.
                                GuildButton("同意") { scope.launch { madokaGameGuildApplicationAccept(context, a.id) { _, _ -> refresh() } } }
                                GuildButton("拒绝") { scope.launch { madokaGameGuildApplicationReject(context, a.id) { _, _ -> refresh() } } }
                            }
                        }
                    }
                    "buildings" -> {
                        queue.value?.let { q ->
                            val b = buildings.value.find { it.key == q.buildingKey }
                            // Seconds become m:ss, e.g. remaining 125 gives "2:05".
                            GuildLine("🚧 ${b?.name ?: q.buildingKey} 升级到 Lv.${q.targetLevel}：剩余 ${q.remaining / 60}:${"%02d".format(q.remaining % 60)}")
                        }
                        buildings.value.forEach { b ->
                            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).padding(10.dp)) {
                                Text("${b.icon} ${b.name}  Lv.${b.currentLevel}/${b.maxLevel}", color = Color.White, fontSize = 14.sp)
                                GuildLine(b.description)
                                if (b.costs.isNotEmpty()) GuildLine("消耗：" + b.costs.joinToString("、") { "${it.icon}${it.name} ${it.current}/${it.need}" + if (it.enough) "" else "❌" })
                                b.conditions.forEach { GuildLine("${if (it.ok) "✅" else "❌"} ${it.label} ${it.current}/${it.need}") }
                                // Checked in this order: upgrading first, then the block reason,
                                // and only then the upgrade button.
                                if (b.isUpgrading) GuildLine("升级中...")
                                else if (!b.canUpgrade) GuildLine(b.blockReason)
                                else GuildButton("升级（${b.upgradeTime} 秒）") { scope.launch { upgradeGuildBuilding(context, b, queue, buildings) } }
                            }
                        }
                    }
                    "quests" -> parseQuests(detail.optJSONArray("quests")).forEach { q ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).padding(10.dp)) {
                            Text("${q.icon} ${q.title}", color = Color.White, fontSize = 14.sp)
                            GuildLine(q.desc)
                            GuildLine("${q.goal.label} ${q.goal.current}/${q.goal.target} · 我的贡献 ${q.myContribution}/${q.threshold}")
                            // Each other reward is prefixed with "、", e.g. coin 50 and rewards A,
                            // B give "奖励：💰50、A、B".
                            GuildLine("奖励：💰${q.coinReward}" + q.otherRewards.joinToString("") { "、$it" })
                            when (q.status) {
                                "completed" -> GuildButton("领取奖励") { scope.launch { claimGuildQuest(context, q.id, refreshTick) } }
                                "claimed" -> GuildLine("已领取")
                                else -> GuildLine("进行中")
                            }
                        }
                    }
                    else -> MadokaGameGuildDungeonTab(dungeonState, onClose)
                }
            }
        }
    }

    // Shown while editingType is set. Cancelling or tapping outside sets it back to null, and
    // saveGuildField receives the state so it can clear it.
    editingType.value?.let { type ->
        GuildPrompt(if (type == "name") "修改公会名" else "修改公会宣言", "保存", { editingType.value = null }, value = editText.value, onValue = { editText.value = it }) {
            scope.launch { saveGuildField(context, type, editText.value, { _, _ -> refresh() }, editingType) }
        }
    }
    if (showDisband.value) {
        // The typed text is passed to disbandGuild as is; nothing here compares it with the guild
        // name.
        GuildPrompt("解散公会", "确认解散", { showDisband.value = false }, "解散后无法恢复。请输入公会名「${guild.optString("name")}」确认：", disbandText.value, { disbandText.value = it }) {
            scope.launch { disbandGuild(context, disbandText.value, closeGuild, showDisband) }
        }
    }
}

// 输入一行字的确认框（画在游戏窗口里）
@Composable
private fun GuildPrompt(title: String, confirm: String, onDismiss: () -> Unit, hint: String = "", value: String? = null, onValue: (String) -> Unit = {}, onConfirm: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(24.dp).background(Color(0xF02A1240), RoundedCornerShape(16.dp)).clickable(enabled = false) {}.padding(16.dp)) {
            Text(title, color = GameGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (hint.isNotEmpty()) GuildLine(hint)
            if (value != null) OutlinedTextField(value, onValue, singleLine = true, textStyle = androidx.compose.ui.text.TextStyle(color = Color.White), modifier = Modifier.fillMaxWidth())
            Row(Modifier.padding(top = 10.dp)) {
                GuildButton("取消", onClick = onDismiss)
                GuildButton(confirm, onClick = onConfirm)
            }
        }
    }
}

// 副本：副本列表，展开后读取房间，进入后开打
@Composable
private fun MadokaGameGuildDungeonTab(state: GuildDungeonState, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    state.dungeons.forEach { d ->
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).padding(10.dp)) {
            Text("${d.icon} ${d.name}  ${d.tier}", color = Color.White, fontSize = 14.sp)
            GuildLine("❤️ ${d.hp}/${d.maxHp} · ${d.minMembers}-${d.maxMembers} 人")
            if (d.lockReason.isNotEmpty()) GuildLine("🔒 ${d.lockReason}")
            else {
                // Null until 查看房间 has loaded this dungeon, so no rooms are listed before that.
                val rooms = state.roomsByDungeon[d.id]
                // "我在这里" compares room ids only, not the dungeon id that myRoom also holds.
                rooms?.forEach { r -> GuildLine("房间 ${r.id}：${r.leaderIcon}${r.leaderName} 等 ${r.members.size} 人" + if (state.myRoom?.roomId == r.id) "（我在这里）" else "") }
                Row {
                    GuildButton("查看房间") { scope.launch { loadDungeonRooms(context, state, d.id) } }
                    GuildButton("进入挑战") { scope.launch { madokaGameStartDungeonBattle(context, d, onClose) } }
                }
            }
        }
    }
}

private suspend fun loadDungeonRooms(context: Context, state: GuildDungeonState, dungeonId: Int) {
    try {
        val json = JSONObject(MadokaGameApiClient.requestGameApi(context, "get_dungeon_rooms", false, mapOf("dungeon_id" to dungeonId.toString())))
        // A reply without "rooms" returns early, leaving both this dungeon's rooms and myRoom
        // unchanged.
        val arr = json.optJSONArray("rooms") ?: return
        // The list is assigned only after it is fully built. A throw partway leaves the previous
        // rooms, and myRoom below is not touched.
        state.roomsByDungeon[dungeonId] = mutableStateListOf<GuildDungeonRoom>().apply {
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                // A room without "members" gets an empty list and shows "等 0 人".
                val members = r.optJSONArray("members") ?: JSONArray()
                add(GuildDungeonRoom(r.optInt("id"), r.optInt("leader_id"), r.optString("leader_name"), r.optString("leader_icon"), mutableStateListOf<GuildDungeonMember>().apply {
                    for (j in 0 until members.length()) members.getJSONObject(j).let { add(GuildDungeonMember(it.optInt("user_id"), it.optString("nickname"), it.optString("icon"))) }
                }))
            }
        }
        val my = json.optJSONObject("my_room")
        // Set to null when the reply has no my_room. Since the field is shared, loading any
        // dungeon overwrites it.
        state.myRoom = my?.let { GuildDungeonMyRoom(it.optInt("dungeon_id"), it.optInt("room_id")) }
    } catch (_: Exception) { }
}

@Composable
private fun GuildLine(text: String, modifier: Modifier = Modifier) {
    Text(text, color = Color(0xCCFFFFFF), fontSize = 12.sp, modifier = modifier.padding(vertical = 2.dp))
}

/**
 * Anything other than "leader" or "vice", including "", shows as 成员.
 */
private fun roleName(role: String) = when (role) { "leader" -> "会长"; "vice" -> "副会长"; else -> "成员" }

/**
 * A null array gives the range 0 until 0, so `!!` is never reached. getJSONObject throws if an
 * element is not an object.
 */
private fun objects(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }

private fun parseMembers(arr: JSONArray?) = objects(arr).map {
    // A missing icon defaults to 🌸 and a missing level to 1.
    MadokaGameGuildMember(it.optInt("user_id"), it.optString("name"), it.optString("icon", "🌸"), it.optString("role"), it.optInt("level", 1), it.optBoolean("online"), it.optInt("contrib"))
}

private fun parseApplies(arr: JSONArray?) = objects(arr).map {
    // The id comes from "apply_id", and it is what the accept and reject calls receive.
    MadokaGameGuildApply(it.optInt("apply_id"), it.optString("name"), it.optInt("level", 1), it.optString("time"), it.optString("message"))
}

private fun parseBuildings(arr: JSONArray?) = objects(arr).map { b ->
    MadokaGameGuildBuilding(
        key = b.optString("key"), name = b.optString("name"), icon = b.optString("icon"), description = b.optString("description"),
        maxLevel = b.optInt("max_level"), currentLevel = b.optInt("current_level"), isUpgrading = b.optBoolean("is_upgrading"),
        upgradeTime = b.optInt("upgrade_time"),
        costs = objects(b.optJSONArray("costs")).map { BuildingCostItem(it.optInt("item_id"), it.optString("name"), it.optString("icon"), it.optInt("need"), it.optInt("current"), it.optBoolean("enough")) },
        conditions = objects(b.optJSONArray("conditions")).map { BuildingConditionItem(it.optString("label"), it.optBoolean("ok"), it.optInt("current"), it.optInt("need")) },
        canUpgrade = b.optBoolean("can_upgrade"), blockReason = b.optString("block_reason")
    )
}

private fun parseQuests(arr: JSONArray?) = objects(arr).map { q ->
    val goal = q.optJSONObject("goal") ?: JSONObject()
    val others = q.optJSONArray("other_rewards")
    MadokaGameGuildQuestInfo(
        q.optInt("id"), q.optString("title"), q.optString("icon"), q.optString("desc"), q.optString("status"),
        MadokaGameGuildQuestGoal(goal.optString("label"), goal.optInt("current"), goal.optInt("target")),
        q.optInt("my_contribution"), q.optInt("threshold"), q.optInt("coin_reward"),
        (0 until (others?.length() ?: 0)).map { others!!.optString(it) }
    )
}

/**
 * A missing member range defaults to 1 to 4.
 */
private fun parseDungeons(arr: JSONArray?) = objects(arr).map {
    MadokaGameGuildDungeon(it.optInt("id"), it.optString("name"), it.optString("icon"), it.optString("tier"), it.optString("status"),
        it.optInt("hp"), it.optInt("max_hp"), it.optString("lock_reason"), it.optInt("min_members", 1), it.optInt("max_members", 4))
}
