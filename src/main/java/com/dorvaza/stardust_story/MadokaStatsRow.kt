/*
 * Shows three counts (total posts, guide posts and active players) side by side in one rounded,
 * gradient-filled lazy-list row, split by thin vertical dividers. Each count is read from its
 * MutableIntState's intValue during composition, so a change to any of those states recomposes the
 * row with the new number.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.MadokaStatsRow(
    totalPosts: MutableIntState,
    guidePosts: MutableIntState,
    activePlayers: MutableIntState
) {
    // Modifier order matters: the first padding (16dp top, 12dp bottom) sits outside the clip and
    // gradient to space the row from its neighbours, while the last 14dp vertical padding lies
    // inside the painted background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp, 16.dp, 0.dp, 12.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF3EEFF),
                        Color(0xFFFFEAF4)
                    )
                )
            )
            .padding(0.dp, 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Each item has weight 1f, so the three split the width left after the two 1dp dividers
        // equally; on a 301dp row each gets (301 − 2) / 3 ≈ 99.67dp.
        BattleStatItem(
            "${totalPosts.intValue}",
            "总帖数",
            modifier = Modifier.weight(1f)
        )
        // The divider is 24dp tall and centred by the row's vertical alignment.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(24.dp)
                .background(Color(0xFFE4D9F3))
        )
        BattleStatItem(
            "${guidePosts.intValue}",
            "游戏攻略",
            modifier = Modifier.weight(1f)
        )
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(24.dp)
                .background(Color(0xFFE4D9F3))
        )
        BattleStatItem(
            "${activePlayers.intValue}",
            "活跃玩家",
            modifier = Modifier.weight(1f)
        )
    }
}
