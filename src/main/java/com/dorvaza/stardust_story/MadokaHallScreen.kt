/*
 * 枫华命途大厅 (the Madoka game hall), drawn over the Madoka home once the mystic portal has logged
 * the user into the game: a hero header, tabs (首页 for the market/team activity and the global
 * drop feed, 英雄 for stats and skills), all read from MadokaHallState; its toasts are shown here.
 */
package com.dorvaza.stardust_story

import android.widget.Toast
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val hallTabs = listOf("首页", "英雄")

@Composable
internal fun MadokaHallScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val state = remember { MadokaHallState(context) }

    LaunchedEffect(Unit) { state.loadHeroData() }
    LaunchedEffect(state.currentTab) { if (state.currentTab == 0) state.loadHomeData() }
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
                Row(Modifier.fillMaxWidth().padding(16.dp, 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    hallTabs.forEachIndexed { i, name ->
                        val selected = state.currentTab == i
                        Text(
                            name, color = if (selected) MadokaHallWhite else ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) MadokaHallRedDark else Color.White)
                                .bouncyClickable { state.currentTab = i }.padding(horizontal = 14.dp, vertical = 6.dp)
                        )
                    }
                }
            }
            when (state.currentTab) {
                0 -> {
                    item { HallSection("🏪 市集与组队动态") }
                    items(state.recentFeed) { f -> HallCard("${f.av} ${f.title}", "${f.tag} · ${f.content}", f.time) }
                    item { HallSection("⚔️ 全服战记") }
                    items(state.globalFeed) { f ->
                        HallCard("${f.icon} ${f.title}", f.content + f.drops.joinToString("") { "\n${it.icon} ${it.winner} 获得 ${it.item} ×${it.qty}" }, f.time)
                    }
                }
                else -> {
                    item { HallSection("📊 属性") }
                    items(state.heroStats) { s -> HallCard("${s.ic} ${s.lb}", s.vl, "") }
                    item { HallSection("✨ 技能") }
                    items(state.heroSkills.filterNotNull()) { s ->
                        HallCard("${s.icon} ${s.name} Lv.${s.level}${if (s.isAwaken) " · 觉醒" else ""}", s.desc, "耗魔 ${s.cost}")
                    }
                }
            }
        }
    }
}

@Composable
private fun HallSection(title: String) {
    Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp))
}

@Composable
private fun HallCard(title: String, body: String, time: String) {
    Column(Modifier.fillMaxWidth().padding(16.dp, 4.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)) {
        Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (body.isNotEmpty()) Text(body, color = ink, fontSize = 13.sp)
        if (time.isNotEmpty()) Text(time, color = Color.Gray, fontSize = 11.sp)
    }
}
