/*
 * Renders a sheet body: a scrolling text field bound to a caller-owned string state, with a thin
 * custom scrollbar over its right edge. The caller owns the ScrollState as well, so the thumb
 * position is recomputed from it on every recomposition. SheetBody must run inside a
 * BoxWithConstraints, whose maxHeight sizes the track and whose alignment places both bars.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 记忆编辑弹层的正文：可滚动的输入框（最多 500 字）与右侧的细滚动条。
class CmComposeSheetBoxContent(
    private val bodyScroll: ScrollState,
    private val content: MutableState<String>
) {
    @Composable
    fun BoxWithConstraintsScope.SheetBody() {
        // The 18dp end padding keeps the text clear of the 3dp bar drawn 5dp in from the right
        // edge.
        Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(bodyScroll)
                .padding(start = 12.dp, top = 12.dp, end = 18.dp, bottom = 12.dp)
        ) {
            BasicTextField(
                value = content.value,
                onValueChange = { if (it.length <= 500) content.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = CmInk, fontSize = 13.sp, lineHeight = 21.sp),
                cursorBrush = SolidColor(CmPink),
                decorationBox = CmComposeSheetDecoration(content)
            )
        }

        // The bars are drawn only when the content overflows, which also keeps maxValue nonzero
        // for the division below.
        if (bodyScroll.maxValue > 0) {
            val trackPadding = 10.dp
            val thumbHeight = 32.dp
            val trackHeight = maxHeight - trackPadding * 2
            // 按滚动进度把滑块放在轨道内（上下各留 trackPadding）
            val progress = (bodyScroll.value.toFloat() / bodyScroll.maxValue.toFloat()).coerceIn(0f, 1f)
            // Example: a maxHeight of 200dp gives a trackHeight of 180dp, so at progress 0.5 the
            // thumb sits 10 + (180 − 32) × 0.5 = 84dp from the top.
            val thumbOffset = trackPadding + (trackHeight - thumbHeight) * progress

            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 5.dp)
                    .width(3.dp)
                    .fillMaxHeight()
                    .padding(vertical = trackPadding)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0x14000000))
            )

            // The thumb is top-aligned so its offset counts from the top edge, starting at the
            // same trackPadding inset as the track.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 5.dp)
                    .offset(y = thumbOffset)
                    .width(3.dp)
                    .height(thumbHeight)
                    .clip(RoundedCornerShape(2.dp))
                    .background(CmMuted.copy(alpha = 0.6f))
            )
        }
    }
}
