/*
 * Draws one selectable chip in a lazy list, taking its label from CD_FILTERS by index and
 * comparing it with a shared state holding the current filter. A tap writes the label into that
 * state, so all chips sharing it recompose and only the matching one shows as selected.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * idx must be a valid index into CD_FILTERS. Selection is by string equality, so duplicate labels
 * would both appear selected.
 */
@Composable
internal fun LazyItemScope.ClDangoFilterChip(idx: Int, currentFilter: MutableState<String>) {
    val label = CD_FILTERS[idx]; val sel = currentFilter.value == label
    // The shadow comes before the clip, so it falls outside the rounded shape. Selected chips get
    // a deeper purple shadow, a gradient fill and bold white text. The click lambda is remembered
    // per label.
    Box(
        modifier = Modifier
            .shadow(if (sel) 10.dp else 3.dp, RoundedCornerShape(13.dp),
                spotColor = if (sel) CdPurple.copy(alpha = 0.5f) else Color.Black.copy(alpha = 0.07f))
            .clip(RoundedCornerShape(13.dp))
            .background(if (sel) Brush.linearGradient(listOf(Color(0xFFFF8FB8), Color(0xFFA78BFA))) else SolidColor(Color.White))
            .bouncyClickable(0.95f, remember(label) { { currentFilter.value = label } })
            .padding(horizontal = 15.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) { Text(label, color = if (sel) Color.White else CdInk2, fontSize = 12.sp,
        fontWeight = if (sel) FontWeight.Bold else FontWeight.SemiBold) }
}
