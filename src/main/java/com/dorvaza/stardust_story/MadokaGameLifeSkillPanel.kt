/*
 * The game's life-skill panel, in four tabs: 学习 (skill books, learned through
 * madokaGameLifeSkillLearn), 技能 (learned skills, equipped or unequipped through
 * madokaGameLifeSkillToggleEquip and forgotten through madokaGameLifeSkillForget after a
 * LifeSkillConfirm), 锻造 (the forge skill's status and its recipes, crafted through craftLifeRecipe)
 * and 炼金 (the equipment, one piece's enhance detail through madokaGameLifeSkillSelectAlchemyEquip,
 * enhanced through madokaGameLifeSkillEnhance). Forge and alchemy share the forge queue, whose
 * finished entries are claimed through claimLifeForgeResult; it reloads each second while an entry
 * is still working. Learning, forging and enhancing reload the hero (loadHeroStats) for its gold.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps all of the panel's data in remembered MutableState holders and fills them from
 * LaunchedEffects keyed on the selected tab and on two counters, queueTick and recipeSilentTick,
 * so a fetch runs again whenever the tab changes or a counter is bumped. Button actions launch in
 * the composition's coroutine scope and hand those holders or counters to their helpers. The forge
 * queue polls itself: each new queue list restarts an effect that, while some entry still has
 * status 0, waits a second and bumps queueTick, which reloads the queue. LifeCard and LifeButton
 * draw every row and button, and ForgeQueue serves both the forge and alchemy tabs. The keys in
 * TABS must match the strings that the effects and the content switch test.
 */
private val TABS = listOf("learn" to "📖 学习", "skills" to "🎯 技能", "forge" to "🔨 锻造", "alchemy" to "⚗️ 炼金")
/**
 * Semi-transparent white, used for secondary text, unselected tabs and disabled buttons.
 */
private val Dim = Color(0x99FFFFFF)
/**
 * Light red, used for block reasons and for the locked forge status line.
 */
private val Warn = Color(0xFFFF8A8A)

/**
 * onClose runs on a tap on the dark backdrop or on 关闭. Every state below is created with remember,
 * so it starts empty again each time the panel enters composition.
 */
@Composable
internal fun MadokaGameLifeSkillPanel(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds one of the TABS keys. The panel always opens on "learn".
    val tab = remember { mutableStateOf("learn") }
    val learnItems = remember { mutableStateOf<List<LearnItemData>>(emptyList()) }
    val learnedSkills = remember { mutableStateOf<List<LearnedSkillData>>(emptyList()) }
    val status = remember { mutableStateOf(LifeSkillStatus()) }
    val recipes = remember { mutableStateOf<List<LifeRecipeData>>(emptyList()) }
    val queue = remember { mutableStateOf<List<LifeForgeQueueItem>>(emptyList()) }
    // Any increment reruns the queue effect below. It is also passed to craftLifeRecipe,
    // madokaGameLifeSkillEnhance and claimLifeForgeResult.
    val queueTick = remember { mutableIntStateOf(0) }
    // Any increment reruns the recipe load while the forge tab is open. It is passed to
    // craftLifeRecipe.
    val recipeSilentTick = remember { mutableIntStateOf(0) }
    val equips = remember { mutableStateOf<List<AlchemyEquipItem>>(emptyList()) }
    // Stays null until an equipment row is tapped. Its inventoryId picks the highlighted row, and
    // that id is fetched again on every queue reload while the alchemy tab is open.
    val alchemyDetail = remember { mutableStateOf<AlchemyDetail?>(null) }
    val alchemyDetailLoading = remember { mutableStateOf(false) }
    // A non-null value shows the AlertDialog drawn after the panel. Its onConfirm runs only when
    // 确定 is pressed.
    val confirm = remember { mutableStateOf<LifeSkillConfirm?>(null) }

    // Runs again on every tab change, so returning to 学习 or 技能 refetches that list. A null
    // response, or one whose success is not true, leaves the previous list on screen. The other
    // tabs match no branch here.
    LaunchedEffect(tab.value) {
        when (tab.value) {
            "learn" -> lifeApiGet(context, "get_learnable_items")?.takeIf { it.optBoolean("success") }?.let { learnItems.value = parseLearnItems(it) }
            "skills" -> lifeApiGet(context, "get_learned_skills")?.takeIf { it.optBoolean("success") }?.let { learnedSkills.value = parseLearnedSkills(it) }
        }
    }
    // Keyed on both the tab and recipeSilentTick. Entering the forge tab, or bumping the counter
    // while it is open, reloads the status line and the recipes.
    LaunchedEffect(tab.value, recipeSilentTick.intValue) {
        if (tab.value == "forge") loadLifeRecipes(context, status, recipes)
    }
    LaunchedEffect(tab.value, queueTick.intValue) {
        // Only the forge and alchemy tabs show the queue. A queueTick bump while another tab is
        // open does nothing, and the polling stops there until one of those two tabs is opened
        // again.
        if (tab.value != "forge" && tab.value != "alchemy") return@LaunchedEffect
        loadLifeForgeQueue(context, queue)
        if (tab.value == "alchemy") {
            // Unlike the other loads, this one does not check success. It replaces the list
            // whenever the response carries an "equips" array.
            lifeApiGet(context, "get_enhance_list")?.optJSONArray("equips")?.let { arr ->
                equips.value = objects(arr).map {
                    // A missing rarity falls back to "normal".
                    AlchemyEquipItem(it.optInt("inventory_id"), it.optString("name"), it.optString("icon"), it.optString("rarity", "normal"), it.optInt("enhance_level"), it.optBoolean("locked"))
                }
            }
            // Re-selects the piece already shown, using the old detail's id. Its level, costs and
            // rate therefore follow each queue reload, for example after an enhance finishes.
            alchemyDetail.value?.let { madokaGameLifeSkillSelectAlchemyEquip(context, it.inventoryId, alchemyDetailLoading, alchemyDetail) }
        }
    }
    // 队列里还有进行中的任务时，每秒刷新一次
    LaunchedEffect(queue.value) {
        // The effect restarts each time loadLifeForgeQueue stores a new list. If an entry still
        // has status 0, it waits one second and bumps queueTick; that reloads the queue, which
        // stores a new list and starts this again. A new list arriving during the wait cancels the
        // pending bump.
        if (queue.value.any { it.status == 0 }) { delay(1000); queueTick.intValue++ }
    }

    // A tap on the dimmed area around the card closes the panel.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(16.dp).background(Color(0xF02A1240), RoundedCornerShape(16.dp)).clickable(enabled = false) {}.padding(14.dp)) {
            Row {
                Text("🛠 生活技能", color = GameGold, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Reading myGold.intValue here makes the header recompose whenever that state
                // changes.
                Text("💰 ${PlayerDataManager.myGold.intValue}", color = GameGold, fontSize = 13.sp)
                Text("关闭", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(start = 14.dp).clickable(onClick = onClose))
            }
            Spacer(Modifier.height(10.dp))
            Row {
                // The four tabs share the row width equally. A tap sets tab.value, which re-keys
                // the effects above.
                TABS.forEach { (key, label) ->
                    Text(label, color = if (tab.value == key) Color.White else Dim, fontSize = 13.sp, modifier = Modifier.weight(1f)
                        .background(if (tab.value == key) GamePink else Color(0x22FFFFFF), RoundedCornerShape(8.dp))
                        .clickable { tab.value = key }.padding(vertical = 6.dp), textAlign = TextAlign.Center)
                    Spacer(Modifier.width(4.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            // The tab content grows up to 520dp and scrolls beyond that.
            Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                when (tab.value) {
                    "learn" -> learnItems.value.forEach { item ->
                        LifeCard(item.icon, item.name, "💰 ${item.gold}  " + item.materials.joinToString("  ") { "${it.name} ${it.owned}/${it.count}" }, item.reasons) {
                            // The learned check comes first, so a learned item reads 已学会 even when
                            // canLearn is true. The button is enabled only when canLearn is true
                            // and the item is not learned.
                            LifeButton(if (item.learned) "已学会" else if (item.canLearn) "学习" else "无法学习", item.canLearn && !item.learned) {
                                // loadHeroStats runs after the learn call has returned, in the
                                // same coroutine, so the hero reload comes after the learn
                                // request.
                                scope.launch { madokaGameLifeSkillLearn(context, item, learnItems); loadHeroStats(context) }
                            }
                        }
                    }
                    "skills" -> {
                        // With an empty list only this hint shows, because the forEach below draws
                        // nothing.
                        if (learnedSkills.value.isEmpty()) Text("还没有学会生活技能", color = Dim, fontSize = 13.sp)
                        learnedSkills.value.forEach { skill ->
                            val title = "${skill.name} Lv.${skill.currentLevel}" + if (skill.isHeroExclusive) " · ${skill.heroName}专属" else ""
                            LifeCard(skill.icon, title, skill.description, emptyList()) {
                                // The label follows isEquipped, and the button is always enabled.
                                LifeButton(if (skill.isEquipped) "卸下" else "装配", true) {
                                    scope.launch { madokaGameLifeSkillToggleEquip(context, skill, learnedSkills) }
                                }
                                LifeButton("忘记", true) {
                                    // Forgetting goes through the confirm dialog. The lambda
                                    // stored here launches madokaGameLifeSkillForget only when the
                                    // dialog is confirmed.
                                    confirm.value = LifeSkillConfirm("忘记技能", "确定要忘记「${skill.name}」吗？熟练度会一并清空。") {
                                        scope.launch { madokaGameLifeSkillForget(context, skill, learnedSkills) }
                                    }
                                }
                            }
                        }
                    }
                    "forge" -> {
                        // Before the first recipe load this is a default LifeSkillStatus.
                        val s = status.value
                        Text(
                            if (s.locked) "🔒 需要装配「${s.lockedName}」才能锻造"
                            else "锻造 Lv.${s.playerLevel} · 熟练度 ${s.playerProf}" + if (s.isMax) "（已满级）" else "/${s.nextThreshold}",
                            color = if (s.locked) Warn else GameGold, fontSize = 13.sp
                        )
                        recipes.value.forEach { r ->
                            val mats = r.materials.joinToString("  ") { "${it.icon}${it.name} ${it.owned}/${it.count}" }
                            // The body has three lines: the description, then output, rate, time
                            // and cost, then the materials.
                            LifeCard(r.icon, r.name, "${r.desc}\n产出 ${r.outputIcon}${r.outputName} ×${r.outputCount} · 成功率 ${r.finalSuccessRate}% · ${r.craftTime} 秒 · 💰 ${r.goldCost}\n$mats", r.blockReasons) {
                                // The server's can_craft flag alone decides whether the button is
                                // enabled.
                                LifeButton("锻造", r.canCraft) { scope.launch { craftLifeRecipe(context, r, queueTick, recipeSilentTick); loadHeroStats(context) } }
                            }
                        }
                        ForgeQueue(queue.value) { q -> scope.launch { claimLifeForgeResult(context, q, queueTick) } }
                    }
                    "alchemy" -> {
                        // Each row is highlighted when its inventoryId matches the shown detail. A
                        // tap fetches that piece's detail.
                        equips.value.forEach { e ->
                            Text(
                                "${e.icon} ${e.name} +${e.enhanceLevel}" + if (e.locked) " 🔒" else "", color = Color.White, fontSize = 14.sp,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                                    .background(if (alchemyDetail.value?.inventoryId == e.inventoryId) Color(0x55FF8FAB) else Color(0x22FFFFFF), RoundedCornerShape(8.dp))
                                    .clickable { scope.launch { madokaGameLifeSkillSelectAlchemyEquip(context, e.inventoryId, alchemyDetailLoading, alchemyDetail) } }
                                    .padding(10.dp, 8.dp)
                            )
                        }
                        // The loading hint sits between the list and any detail that is still set.
                        if (alchemyDetailLoading.value) Text("加载中...", color = Dim, fontSize = 13.sp)
                        alchemyDetail.value?.let { d ->
                            val lines = d.stats.map { "${it.icon}${it.name} ${it.base} +${it.enhance} = ${it.final}" } +
                                d.affixes.map { "✨ ${it.name} +${it.value}" } +
                                (if (d.maxLevel) "已达最高强化等级" else "下一级 +${d.nextPoints} · 成功率 ${d.successRate}% · ${d.craftTime} 秒 · 💰 ${d.goldCost}") +
                                d.materials.map { "${it.icon}${it.name} ${it.owned}/${it.count}" + if (it.enough) "" else " ❗" }
                            LifeCard(d.icon, "${d.name} +${d.enhanceLevel}", lines.joinToString("\n"), d.blockReasons) {
                                // The server's can_enhance flag alone decides whether the button
                                // is enabled. The hero reload follows the enhance call.
                                LifeButton("强化", d.canEnhance) { scope.launch { madokaGameLifeSkillEnhance(context, d, queueTick); loadHeroStats(context) } }
                            }
                        }
                        // Shows the same queue list as the forge tab, since both tabs load it
                        // through the same effect.
                        ForgeQueue(queue.value) { q -> scope.launch { claimLifeForgeResult(context, q, queueTick) } }
                    }
                }
            }
        }
    }

    // Drawn after the panel's Box, so it sits on top. Both buttons clear confirm, and 确定 clears it
    // before running onConfirm.
    confirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(c.title) },
            text = { Text(c.message) },
            confirmButton = { TextButton(onClick = { confirm.value = null; c.onConfirm() }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("取消") } }
        )
    }
}

/**
 * Draws a header row with the icon, a bold title that takes the remaining width, and the buttons
 * slot. The body is skipped when empty, and each reason becomes a red "· " line.
 */
@Composable
private fun LifeCard(icon: String, title: String, body: String, reasons: List<String>, buttons: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GameMapIcon(icon, 28.dp)
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 8.dp))
            buttons()
        }
        if (body.isNotEmpty()) Text(body, color = Dim, fontSize = 12.sp)
        reasons.forEach { Text("· $it", color = Warn, fontSize = 12.sp) }
    }
}

/**
 * When disabled it turns dim and its clickable is disabled, so onClick cannot fire.
 */
@Composable
private fun LifeButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        label, color = if (enabled) Color.White else Dim, fontSize = 12.sp,
        modifier = Modifier.padding(start = 6.dp).background(if (enabled) GamePink else Color(0x33FFFFFF), RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick).padding(10.dp, 5.dp)
    )
}

// 锻造队列：进行中显示剩余时间，完成后显示结果并可领取
@Composable
private fun ForgeQueue(queue: List<LifeForgeQueueItem>, onClaim: (LifeForgeQueueItem) -> Unit) {
    // An empty queue draws nothing at all, not even the heading.
    if (queue.isEmpty()) return
    Spacer(Modifier.height(8.dp))
    Text("📦 锻造队列", color = GameGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    queue.forEach { q ->
        val alchemy = q.recipeType == "alchemy"
        val body = if (q.status == 0) "剩余 ${q.remaining}/${q.totalTime} 秒"
        else q.results.joinToString("\n") { if (it.success) "✅ ${it.name}" + (if (it.enhanceLevel > 0) " +${it.enhanceLevel}" else "") + " ${it.gainsText}" else "❌ ${it.name} 失败" }
        LifeCard(if (alchemy) "⚗️" else "🔨", if (alchemy) "强化任务" else "锻造任务", body, emptyList()) {
            if (q.status != 0) LifeButton("领取", true) { onClaim(q) }
        }
    }
}

/**
 * Turns a JSONArray into its objects. A null array gives 0 until 0, an empty range, so arr!! is
 * reached only when arr is not null.
 */
private fun objects(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }

/**
 * Returns without touching either state when the response is null or not successful. status is
 * replaced only when a "status" object is present, while recipes is always replaced and becomes
 * empty if "recipes" is missing. Missing fields fall back to 1 for required_level, 10 for
 * craft_time and "normal" for output_rarity.
 */
private suspend fun loadLifeRecipes(context: Context, status: MutableState<LifeSkillStatus>, recipes: MutableState<List<LifeRecipeData>>) {
    val r = lifeApiGet(context, "get_recipes")?.takeIf { it.optBoolean("success") } ?: return
    r.optJSONObject("status")?.let {
        status.value = LifeSkillStatus(it.optInt("level"), it.optInt("proficiency"), it.optInt("next_threshold"), it.optBoolean("is_max"), it.optBoolean("locked"), it.optString("locked_name"))
    }
    recipes.value = objects(r.optJSONArray("recipes")).map { o ->
        val reasons = o.optJSONArray("block_reasons")
        LifeRecipeData(
            o.optInt("id"), o.optString("name"), o.optString("icon"), o.optString("desc"), o.optString("output_name"), o.optString("output_icon"),
            o.optInt("output_count"), o.optString("output_rarity", "normal"), o.optInt("required_level", 1), o.optInt("base_success_rate"),
            o.optInt("final_success_rate"), o.optInt("proficiency_gain"), o.optInt("craft_time", 10), o.optInt("gold_cost"), o.optBoolean("can_craft"),
            (0 until (reasons?.length() ?: 0)).map { reasons!!.getString(it) },
            objects(o.optJSONArray("materials")).map { LifeRecipeMaterial(it.optString("name"), it.optString("icon"), it.optInt("owned"), it.optInt("count"), it.optBoolean("enough")) }
        )
    }
}

/**
 * Returns without a change when the response is null or not successful. Otherwise it always stores
 * a new list, which restarts the polling effect, and a missing total_time counts as 10.
 */
private suspend fun loadLifeForgeQueue(context: Context, queue: MutableState<List<LifeForgeQueueItem>>) {
    val r = lifeApiGet(context, "get_forge_queue")?.takeIf { it.optBoolean("success") } ?: return
    queue.value = objects(r.optJSONArray("queue")).map { o: JSONObject ->
        LifeForgeQueueItem(
            o.optInt("queue_id"), o.optString("recipe_type"), o.optInt("status"), o.optInt("remaining"), o.optInt("total_time", 10),
            objects(o.optJSONArray("results")).map { LifeForgeResult(it.optBoolean("success"), it.optString("name"), it.optInt("enhance_level"), it.optString("gains_text")) }
        )
    }
}
