/*
 * One community tab of the community screen: the tab's emoji and name on its own gradient while
 * selected, on white otherwise. A tap selects the community and clears the topic filter.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimeTabItem(tab: AnimeTab, selectedCommunity: MutableState<String>, selectedTopic: MutableState<String>) {
    val selected = selectedCommunity.value == tab.id
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Brush.linearGradient(listOf(tab.c1, tab.c2)) else SolidColor(Color.White))
            .bouncyClickable(0.92f) {
                selectedCommunity.value = tab.id
                selectedTopic.value = ""
            }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(tab.emoji, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(6.dp))
        Text(tab.name, color = if (selected) ink else ink2, fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium)
    }
}
