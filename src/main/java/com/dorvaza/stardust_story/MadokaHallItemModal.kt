/*
 * The hall's item modal for state.itemModalState: a skill's details, an equipped item (卸下), an
 * inventory item with its action (装备 / 卸下 / 使用, through madokaHallDoAction) and 上架, or a
 * market listing with a quantity stepper and 购买 (madokaHallBuyMarketItem).
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
internal fun MadokaHallItemModal(state: MadokaHallState) {
    val scope = rememberCoroutineScope()
    val buyQty = remember(state.itemModalState) { mutableIntStateOf(1) }
    fun act(action: String, item: MadokaHallInventoryItem, done: String) {
        scope.launch { madokaHallDoAction(state, action, mapOf("inventory_id" to item.inventory_id.toString()), done) }
    }
    HallModal({ state.itemModalState = null }) {
        when (val m = state.itemModalState) {
            is MadokaHallItemModalState.Skill -> state.heroSkills.find { it?.name == m.name }?.let { s ->
                ModalTitle(s.icon, "${s.name} Lv.${s.level}")
                if (s.isAwaken) InventoryStatBadge("觉醒技")
                Text(s.desc, color = ink, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
                Text("威力 ${s.value} · 耗魔 ${s.cost}", color = muted, fontSize = 12.sp)
            }
            is MadokaHallItemModalState.Equip -> state.inventoryEquip.find { it.equipped && it.slot == m.slot }?.let { item ->
                ItemBody(state, item)
                HallActions("卸下" to { act("unequip_item", item, "已卸下") })
            }
            is MadokaHallItemModalState.Inventory -> state.inventoryOf(m.type).getOrNull(m.index)?.let { item ->
                ItemBody(state, item)
                val actions = mutableListOf<Pair<String, () -> Unit>>()
                when {
                    m.type == "equip" && item.equipped -> actions += "卸下" to { act("unequip_item", item, "已卸下") }
                    m.type == "equip" -> actions += "装备" to { act("equip_item", item, "装备成功") }
                    m.type == "item" -> actions += "使用" to { act("use_item", item, "使用成功") }
                }
                if (!item.is_quest_item) actions += "上架" to {
                    state.itemModalState = null
                    state.showSheet = MadokaHallSheetKind.Sell(m.type, m.index)
                }
                HallActions(*actions.toTypedArray())
            }
            is MadokaHallItemModalState.Market -> state.marketItems.find { it.id == m.id }?.let { item ->
                ModalTitle(item.icon, item.name)
                Text("卖家 ${item.seller} · 单价 💰 ${item.price} · 剩余 ${item.qty}", color = muted, fontSize = 12.sp)
                Text(item.desc, color = ink, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
                if (item.type == "equip") MadokaHallMarketItemDetailContent(item)
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    HallChip("－", false) { if (buyQty.intValue > 1) buyQty.intValue-- }
                    Text("${buyQty.intValue}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    HallChip("＋", false) { if (buyQty.intValue < item.qty) buyQty.intValue++ }
                    Text("共 💰 ${item.price * buyQty.intValue}", color = MadokaHallRedDark, fontSize = 13.sp)
                }
                HallActions("购买" to { scope.launch { madokaHallBuyMarketItem(state, item, buyQty.intValue) } })
            }
            null -> {}
        }
    }
}

@Composable
private fun ModalTitle(icon: String, name: String) {
    Text("$icon $name", color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 4.dp))
}

// 背包物品：名称、数量、说明、属性与词缀
@Composable
private fun ItemBody(state: MadokaHallState, item: MadokaHallInventoryItem) {
    ModalTitle(item.icon, item.name + if (item.enhanceLevel > 0) " +${item.enhanceLevel}" else "")
    Text("数量 ${item.quantity}${if (item.equipped) " · 已装备" else ""}", color = muted, fontSize = 12.sp)
    if (item.desc.isNotEmpty()) Text(item.desc, color = ink, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
    val stats = listOf("攻击" to item.atk, "防御" to item.def, "血量" to item.hp, "魔力" to item.mp, "魔攻" to item.matk,
        "速度" to item.spd, "魔防" to item.mdef, "精神" to item.spirit).filter { it.second != 0 }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { stats.forEach { InventoryStatBadge("${it.first} +${it.second}") } }
    state.parseAffixes(item.craftedAffixes).forEach { (icon, name, value) -> Text("$icon $name $value", color = purple, fontSize = 12.sp) }
    if (item.effect_type != null) Text("效果 +${item.effect_value}", color = muted, fontSize = 12.sp)
}
