/*
 * Renders one lazy-list item: a white rounded card holding four equal-width stat cells, fed by
 * heat, post and message counts from MutableState holders the caller owns. Each value is read
 * during composition, so any write to those states recomposes the row with the new numbers.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 角色详情 - 四格统计数据
 */
internal class MadokaCharacterDetailStats(
    private val heat: MutableState<Double>,
    private val postCount: MutableState<Int>,
    private val msgCount: MutableState<Int>
) {
    /**
     * As an extension on LazyItemScope, Content can only be called inside a LazyColumn or LazyRow
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Modifier order matters: shadow comes before clip so the shadow is not clipped away,
        // background follows clip so the white fill gets rounded corners, and the last padding
        // sits inside the card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .shadow(4.dp, RoundedCornerShape(20.dp), spotColor = purple.copy(alpha = 0.08f))
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Double heat is truncated toward zero by toInt, so 12.9 shows as "12".
            MadokaCharStat(
                heat.value.toInt().toString(),
                "热度",
                Modifier.weight(1f),
                true
            )
            MadokaCharStat(
                postCount.value.toString(),
                "帖子",
                Modifier.weight(1f),
                true
            )
            MadokaCharStat(
                msgCount.value.toString(),
                "留言",
                Modifier.weight(1f),
                true
            )
            // This figure is derived rather than stored: postCount * 2 + msgCount, so 3 posts and
            // 5 messages show 11.
            MadokaCharStat(
                (postCount.value * 2 + msgCount.value).toString(),
                "应援",
                Modifier.weight(1f),
                true
            )
        }
    }
}
