/*
 * The market's toolbar: a search box and type chips (全部 / 装备 / 道具 / 其他) bound to
 * state.marketSearch and state.marketType; searching or picking a type loads the first page.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Typing only updates state.marketSearch; nothing loads until the search button or a type chip is
 * tapped.
 */
@Composable
internal fun MadokaHallMarketToolbar(state: MadokaHallState) {
    // The page is reset before loadMarketItems runs, so the load reads page 1; with the two steps
    // reversed, the new filter would load against the old page number.
    fun search() {
        state.marketCurrentPage = 1
        state.loadMarketItems()
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted Box gives the input field whatever width the button leaves.
            Box(Modifier.weight(1f)) { CustomInputField("搜索物品名称", state.marketSearch, { state.marketSearch = it }) }
            BouncyGradientButton("🔍 搜索", onClick = { search() }, modifier = Modifier.padding(start = 8.dp), textSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The 全部 chip carries an empty type string; the chip whose type equals
            // state.marketType is filled. A tap stores that type first and then searches with the
            // text already typed.
            listOf("" to "全部", "equip" to "装备", "item" to "道具", "other" to "其他").forEach { (type, label) ->
                val sel = state.marketType == type
                Text(
                    label, color = if (sel) MadokaHallWhite else MadokaHallRedDark, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (sel) MadokaHallRedDark else MadokaHallWhite)
                        .bouncyClickable { state.marketType = type; search() }.padding(horizontal = 12.dp, vertical = 5.dp)
                )
            }
        }
    }
}
