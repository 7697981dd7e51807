/*
 * 枫华命途大厅 (the Madoka game hall), drawn over the Madoka home once the mystic portal has logged
 * the user into the game: a hero header, quick entries (背包, 好友, 世界频道, 记录, 开始游戏) and
 * tabs (首页: market/team activity and the global drop feed; 英雄: stats, equipment slots and
 * skills; 市集; 攻略; 组队), all read from MadokaHallState. The sheets, overlays, item modal and
 * confirm dialog the state opens are drawn above it; its toasts are shown here.
 */
package com.dorvaza.stardust_story

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * state.currentTab is an index into this list: 0 首页, 1 英雄, 2 市集, 3 攻略, 4 组队. Any index the when
 * below doesn't name falls into its else branch and draws the 组队 content.
 */
private val hallTabs = listOf("首页", "英雄", "市集", "攻略", "组队")
/**
 * Slot keys are matched against each equipped item's slot; the second value is the label shown on
 * that slot's card.
 */
private val equipSlots = listOf("weapon" to "武器", "armor" to "护甲", "accessory" to "饰品")

@Composable
internal fun MadokaHallScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember without a key keeps one MadokaHallState while the screen stays composed; leaving
    // and reopening the hall builds a new one, and the effects below load again.
    val state = remember { MadokaHallState(context) }
    // Guards the start-game entry against repeat taps; it is handed to madokaEnterGame together
    // with the launcher and state.
    val isEntering = remember { mutableStateOf(false) }
    // 从游戏或建角回来后刷新英雄
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { state.loadHeroData() }

    // Loads hero data once on first composition; the launcher callback above reloads it each time
    // a launched activity returns, whatever its result.
    LaunchedEffect(Unit) { state.loadHeroData() }
    // Re-runs when the tab or the market or guide page changes and loads only the tab now shown;
    // the 英雄 tab (1) loads nothing here and draws from hero data. Example: switching from 首页 to 市集
    // loads market items, and moving the market to page 3 loads them again.
    LaunchedEffect(state.currentTab, state.marketCurrentPage, state.guideCurrentPage) {
        when (state.currentTab) {
            0 -> state.loadHomeData()
            2 -> state.loadMarketItems()
            3 -> state.loadGuides()
            4 -> state.loadTeamRooms()
        }
    }
    // Each message is shown once and then set to null, so the key passes through null and the same
    // text set again later still shows.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); state.toastMessage = null }
    }

    Box(Modifier.fillMaxSize().background(madokaBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 40.dp)) {
            item { MadokaTopBar("枫华命途大厅", onBack) }
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${state.heroName}  Lv.${state.heroLevel}", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("💰 ${state.heroGold}  🔮 ${state.purity}", color = MadokaHallRedDark, fontSize = 13.sp)
                }
            }
            item {
                Row(Modifier.fillMaxWidth().padding(16.dp, 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The start-game entry depends on isEntering: while it is true the label reads
                    // 进入中… and its action does nothing.
                    listOf<Pair<String, () -> Unit>>(
                        "🎒 背包" to { state.showSheet = MadokaHallSheetKind.Bag },
                        "👭 好友" to { state.showSheet = MadokaHallSheetKind.Friends },
                        "💬 世界" to { state.activeOverlay = MadokaHallOverlayKind.Chat },
                        "📜 记录" to { state.activeOverlay = MadokaHallOverlayKind.Record },
                        (if (isEntering.value) "进入中…" else "▶ 开始游戏") to {
                            // The flag is set before the coroutine launches, so a second tap in
                            // the same frame already finds it true and launches nothing.
                            if (!isEntering.value) {
                                isEntering.value = true
                                scope.launch { madokaEnterGame(context, launcher, state, isEntering) }
                            }
                        }
                    ).forEach { (label, onClick) ->
                        Text(
                            label, color = MadokaHallRedDark, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(MadokaHallWhite).bouncyClickable(onClick = onClick).padding(vertical = 8.dp)
                        )
                    }
                }
            }
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    hallTabs.forEachIndexed { i, name ->
                        HallChip(name, state.currentTab == i) { state.currentTab = i }
                    }
                }
            }
            // Only the current tab's items are added to the list; the header, entries and tab
            // chips above are always present.
            when (state.currentTab) {
                0 -> {
                    item { HallSection("🏪 市集与组队动态") }
                    items(state.recentFeed) { f -> HallCard(f.av, f.title, "${f.tag} · ${f.content}", f.time) }
                    item { HallSection("⚔️ 全服战记") }
                    // Each drop is added as its own line under the entry's content, e.g. two drops
                    // add two lines; an entry without drops shows only its content.
                    items(state.globalFeed) { f ->
                        HallCard(f.icon, f.title, f.content + f.drops.joinToString("") { "\n${it.icon} ${it.winner} 获得 ${it.item} ×${it.qty}" }, f.time)
                    }
                }
                1 -> {
                    item { HallSection("📊 属性") }
                    // Stats go two per row. Each card has weight 1, so with an odd count the last
                    // card is alone and spans the full row, e.g. 5 stats give rows of 2, 2 and 1.
                    items(state.heroStats.chunked(2)) { row ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                            row.forEach { s -> Box(Modifier.weight(1f)) { HallCard(s.ic, s.lb, s.vl, "") } }
                        }
                    }
                    item { HallSection("🗡️ 装备") }
                    item {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                            // Each slot shows the first equipped inventory item with that slot
                            // key; only a filled slot opens the equip modal, and enhancement shows
                            // as +n only above 0.
                            equipSlots.forEach { (slot, label) ->
                                val slotItem = state.inventoryEquip.find { it.equipped && it.slot == slot }
                                    ?.let { MadokaHallEquipSlot(slot, it.name, it.icon, it.rarity, it.enhanceLevel) }
                                Box(Modifier.weight(1f).bouncyClickable { if (slotItem != null) state.itemModalState = MadokaHallItemModalState.Equip(slot) }) {
                                    HallCard(slotItem?.icon ?: "▫️", slotItem?.let { it.name + if (it.enh > 0) " +${it.enh}" else "" } ?: "未装备", label, "")
                                }
                            }
                        }
                    }
                    item { HallSection("✨ 技能") }
                    // A null entry in heroSkills stands for a locked slot: it draws a lock card
                    // and its tap does nothing.
                    items(state.heroSkills) { s ->
                        Box(Modifier.bouncyClickable { if (s != null) state.itemModalState = MadokaHallItemModalState.Skill(s.name) }) {
                            if (s == null) HallCard("🔒", "未解锁", "", "")
                            else HallCard(s.icon, "${s.name} Lv.${s.level}${if (s.isAwaken) " · 觉醒" else ""}", s.desc, "耗魔 ${s.cost}")
                        }
                    }
                }
                2 -> {
                    item { HallActions("📦 我的寄售" to { state.showSheet = MadokaHallSheetKind.MyMarket }) }
                    item { MadokaHallMarketPageToolbarItem(state) }
                    items(state.marketItems) { m ->
                        Box(Modifier.bouncyClickable(onClick = MadokaHallMarketItemSelect(state, m))) {
                            HallCard(m.icon, m.name, "💰 ${m.price}  ×${m.qty}", "卖家 ${m.seller}")
                        }
                    }
                    // The empty hint waits until loading has finished, so it doesn't show while a
                    // page is still loading.
                    if (state.marketItems.isEmpty() && !state.isMarketLoading) item { HallEmpty("市集里还没有寄售的物品") }
                    item { MadokaHallMarketPagePagerItem(state) }
                }
                3 -> {
                    item {
                        HallActions(
                            "✍️ 发布攻略" to { state.showSheet = MadokaHallSheetKind.CreateGuide },
                            "📚 我的攻略" to { state.showSheet = MadokaHallSheetKind.MyGuides }
                        )
                    }
                    // Items go by index because MadokaHallGuideItemContent takes the whole list
                    // and a position, the same way the my-guides sheet calls it with its filtered
                    // list.
                    items(state.guides.size) { MadokaHallGuideItemContent(state.guides, state, it) }
                    if (state.guides.isEmpty() && !state.isGuidesLoading) item { HallEmpty("还没有攻略") }
                    item { with(MadokaHallGuidePageItem(state)) { invoke() } }
                }
                else -> {
                    item {
                        HallActions(
                            "➕ 创建队伍" to { state.showSheet = MadokaHallSheetKind.CreateTeam },
                            "🛡️ 我的队伍" to { state.showSheet = MadokaHallSheetKind.MyTeam }
                        )
                    }
                    items(state.teamRooms.size) { MadokaHallTeamItemContent(state.teamRooms, state)(this, it) }
                    if (state.teamRooms.isEmpty() && !state.isTeamLoading) item { HallEmpty("还没有队伍在招募") }
                }
            }
        }

        // These are drawn after the list inside the same Box, so each covers the hall and they
        // stack in this order, with the confirm dialog on top.
        if (state.showSheet != null) MadokaHallSheet(state)
        if (state.activeOverlay != null) MadokaHallOverlay(state)
        if (state.itemModalState != null) MadokaHallItemModal(state)
        state.confirmDialog?.let { d ->
            HallModal({ state.confirmDialog = null }) {
                Text(d.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(d.text, color = ink, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp))
                // Confirm clears the dialog before running onOk, so an onOk that sets a new dialog
                // keeps it.
                HallActions("取消" to { state.confirmDialog = null }, (if (d.danger) "⚠️ 确定" else "确定") to { state.confirmDialog = null; d.onOk() })
            }
        }
    }
}

@Composable
internal fun HallSection(title: String) {
    Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp))
}

// 大厅通用卡片：图标、标题（单独一行文字）、正文与时间
@Composable
internal fun HallCard(icon: String, title: String, body: String, time: String) {
    // The outer paddings space the cards and add the list margin before clipping, so the white
    // rounded fill sits inside them; the last 12dp pads the content inside the card.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp).padding(horizontal = 12.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)) {
        Text(icon, fontSize = 20.sp, modifier = Modifier.padding(end = 8.dp))
        Column {
            Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Empty body or time strings draw nothing, so callers pass "" to drop those lines, as
            // the stat and slot cards do.
            if (body.isNotEmpty()) Text(body, color = ink, fontSize = 13.sp)
            if (time.isNotEmpty()) Text(time, color = Color.Gray, fontSize = 11.sp)
        }
    }
}

@Composable
internal fun HallChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, color = if (selected) MadokaHallWhite else ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) MadokaHallRedDark else Color.White)
            .bouncyClickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

@Composable
internal fun HallActions(vararg actions: Pair<String, () -> Unit>) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        actions.forEach { (label, onClick) -> BouncyGradientButton(label, onClick = onClick, textSize = 12.sp) }
    }
}

@Composable
internal fun HallEmpty(text: String) {
    Text(text, color = muted, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(20.dp))
}

// 居中的弹窗卡片，点遮罩关闭
@Composable
internal fun HallModal(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0x88000000)).bouncyClickable(1f, onDismiss), contentAlignment = Alignment.Center) {
        // The card has its own empty click handler, so taps on the card aren't meant for the
        // dimmed backdrop that calls onDismiss.
        Column(Modifier.fillMaxWidth().padding(28.dp).clip(RoundedCornerShape(18.dp)).background(Color.White).bouncyClickable(1f) {}.padding(18.dp)) {
            content()
        }
    }
}
