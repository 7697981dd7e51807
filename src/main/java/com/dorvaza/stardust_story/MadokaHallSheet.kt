/*
 * The hall's sheet for state.showSheet, drawn full-screen over the hall: the backpack by tab, selling
 * an item, my listings with the sales log, creating a team, my team (the leader accepts or rejects
 * applicants), publishing a guide, my guides and the friends list.
 */
package com.dorvaza.stardust_story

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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Returns at once when state.showSheet is null.
 */
@Composable
internal fun MadokaHallSheet(state: MadokaHallState) {
    val sheet = state.showSheet ?: return
    val close = { state.showSheet = null }
    // The two fields are shared by whichever form the sheet shows; they are keyed on sheet, so
    // they start empty when another sheet opens.
    val first = remember(sheet) { mutableStateOf("") }
    val second = remember(sheet) { mutableStateOf("") }
    // Completion callback for form submissions: the message always shows as a toast, and the sheet
    // closes only on success, so a failed form keeps what was typed.
    fun done(ok: Boolean, message: String) {
        state.toast(message)
        if (ok) close()
    }
    // Runs each time the sheet value changes; the four named sheets load their data, while the
    // others show what the state already holds.
    LaunchedEffect(sheet) {
        when (sheet) {
            MadokaHallSheetKind.MyMarket -> state.loadMyMarketItems()
            MadokaHallSheetKind.MyTeam -> state.loadMyTeamStatus()
            MadokaHallSheetKind.Friends -> state.loadFriends()
            MadokaHallSheetKind.MyGuides -> state.loadGuides()
            else -> {}
        }
    }
    // The when is exhaustive, so each new sheet kind needs a title here before this compiles.
    val title = when (sheet) {
        MadokaHallSheetKind.Bag -> "🎒 背包"
        is MadokaHallSheetKind.Sell -> "🏪 上架物品"
        MadokaHallSheetKind.CreateTeam -> "➕ 创建队伍"
        MadokaHallSheetKind.MyTeam -> "🛡️ 我的队伍"
        MadokaHallSheetKind.CreateGuide -> "✍️ 发布攻略"
        MadokaHallSheetKind.MyGuides -> "📚 我的攻略"
        MadokaHallSheetKind.MyMarket -> "📦 我的寄售"
        MadokaHallSheetKind.Friends -> "👭 好友"
    }
    HallPage(title, close) {
        when (sheet) {
            MadokaHallSheetKind.Bag -> {
                item {
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("equip" to "装备", "item" to "道具", "other" to "其他").forEach { (type, label) ->
                            HallChip(label, state.currentInvType == type) { state.currentInvType = type }
                        }
                    }
                }
                // The type is read once, so each row's tap opens the modal with the tab and
                // position it was drawn with.
                val type = state.currentInvType
                // Rows are addressed by type and index; the Sell sheet uses the same pair with
                // getOrNull to find its item again.
                itemsIndexed(state.inventoryOf(type)) { i, it ->
                    Box(Modifier.bouncyClickable { state.itemModalState = MadokaHallItemModalState.Inventory(type, i) }) {
                        HallCard(it.icon, it.name, "×${it.quantity}${if (it.equipped) " · 已装备" else ""}", "")
                    }
                }
                if (state.inventoryOf(type).isEmpty()) item { HallEmpty("这里空空如也") }
            }
            is MadokaHallSheetKind.Sell -> state.inventoryOf(sheet.itemType).getOrNull(sheet.index)?.let { it ->
                item { HallCard(it.icon, it.name, "持有 ×${it.quantity}", "") }
                // The form shows only while the item at sheet.index still exists; otherwise the
                // sheet has just its top bar. A price or quantity that isn't a whole number is
                // sent as 0, e.g. "12a" gives 0.
                item {
                    HallForm(first, "单价（金币）", second, "数量") {
                        state.submitListItem(it.inventory_id, first.value.toIntOrNull() ?: 0, second.value.toIntOrNull() ?: 0, ::done)
                    }
                }
            }
            MadokaHallSheetKind.MyMarket -> {
                item { HallSection("寄售中") }
                items(state.myMarket) { m -> Column {
                    HallCard(m.icon, m.name, "💰 ${m.price}  ×${m.qty}", "")
                    // Removing a listing goes through the confirm dialog; cancelMarketItem runs
                    // only when the user confirms, and its result only shows a toast.
                    HallActions("下架" to {
                        state.confirmDialog = MadokaHallConfirmDialogState("下架物品", "确定下架「${m.name}」吗？物品将退回背包。", danger = true) {
                            state.cancelMarketItem(m.id) { _, message -> state.toast(message) }
                        }
                    })
                } }
                if (state.myMarket.isEmpty()) item { HallEmpty("没有寄售中的物品") }
                item { HallSection("成交记录") }
                items(state.myMarketLogs) { l -> HallCard("💰", "${l.buyer} 买下 ${l.item} ×${l.qty}", "成交 ${l.total} · 手续费 ${l.fee} · 到手 ${l.net}", l.time) }
            }
            MadokaHallSheetKind.CreateTeam -> item {
                HallForm(first, "队伍名称", second, "招募说明") { state.createTeam(first.value, second.value, ::done) }
            }
            MadokaHallSheetKind.MyTeam -> {
                // While isInTeam is false only this hint shows; members and applications are drawn
                // only while it is true.
                if (!state.isInTeam) item { HallEmpty("你还没有加入队伍") }
                else {
                    items(state.myTeamMembers) { m -> HallCard(m.icon, m.nickname, if (m.isLeader) "队长" else "队员", "") }
                    if (state.isTeamLeader) {
                        item { HallSection("入队申请") }
                        items(state.myTeamApplications) { a -> Column {
                            HallCard(a.applicantIcon, a.applicantName, "申请加入队伍", "")
                            HallActions(
                                "同意" to { state.processApplication(a.id, 1) { _, message -> state.toast(message) } },
                                "拒绝" to { state.processApplication(a.id, 0) { _, message -> state.toast(message) } }
                            )
                        } }
                    }
                }
            }
            MadokaHallSheetKind.CreateGuide -> item {
                HallForm(first, "攻略标题", second, "攻略内容") { state.publishGuide(first.value, second.value, ::done) }
            }
            MadokaHallSheetKind.MyGuides -> {
                // The sheet's list is the loaded guides filtered to those whose author equals
                // state.heroName; loadGuides runs when this sheet opens.
                val mine = state.guides.filter { it.author == state.heroName }
                items(mine.size) { MadokaHallGuideItemContent(mine, state, it) }
                if (mine.isEmpty()) item { HallEmpty("你还没有发布过攻略") }
            }
            MadokaHallSheetKind.Friends -> {
                items(state.friends) { f ->
                    HallCard(f.icon, "${f.name} Lv.${f.level}", "${f.guild}\n❤️ ${f.hp}/${f.maxHp}  ✨ ${f.mp}/${f.maxMp}", if (f.online) "🟢 在线" else "⚪ 离线")
                }
                // The empty hint waits until the friends load has finished.
                if (state.friends.isEmpty() && !state.isFriendsLoading) item { HallEmpty("还没有好友") }
            }
        }
    }
}

// 全屏页：顶栏（返回即关闭）加列表内容
@Composable
internal fun HallPage(title: String, onClose: () -> Unit, content: LazyListScope.() -> Unit) {
    // The full-screen box has an empty click handler, so taps on the page aren't meant for the
    // hall drawn beneath it.
    Box(Modifier.fillMaxSize().background(madokaBg).bouncyClickable(1f) {}) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 40.dp)) {
            // The top bar's back action is onClose, so going back closes the page.
            item { MadokaTopBar(title, onClose) }
            content()
        }
    }
}

// 两个输入框加提交按钮
@Composable
private fun HallForm(first: MutableState<String>, firstHint: String, second: MutableState<String>, secondHint: String, onSubmit: () -> Unit) {
    // The form keeps no text of its own: it edits the caller's MutableState objects, and onSubmit
    // reads the values from those.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CustomInputField(firstHint, first.value, { first.value = it })
        CustomInputField(secondHint, second.value, { second.value = it })
        BouncyGradientButton("提交", onClick = onSubmit, modifier = Modifier.fillMaxWidth())
    }
}
