/*
 * Renders the editable post body in a scrolling box and, when the text overflows, draws a thin
 * custom scrollbar at the right edge. Edits go straight into the caller's MutableState. The
 * scrollbar reads the same ScrollState the box scrolls, and takes its track size from the
 * constraint scope's maxHeight.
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

@Composable
internal fun BoxWithConstraintsScope.CdPostSheetBoxContent(
    bodyScroll: ScrollState,
    content: MutableState<String>,
) {
    // The 20dp end padding keeps the text clear of the 3dp scrollbar, which is drawn 5dp in from
    // the edge.
    Box(modifier = Modifier.fillMaxSize().verticalScroll(bodyScroll).padding(start = 14.dp, top = 14.dp, end = 20.dp, bottom = 14.dp)) {
        // An edit that would take the text past the cap is dropped whole, so a long paste leaves
        // the old text as it was rather than cutting it short.
        BasicTextField(
            value = content.value,
            onValueChange = {
                // Post body is capped at 2000 characters
                if (it.length <= 2000) content.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = CdInk, fontSize = 13.5.sp, lineHeight = 22.sp),
            cursorBrush = SolidColor(CdPink),
        )
    }
    // maxValue is 0 when the text fits, which hides the scrollbar and keeps the division below
    // from dividing by zero.
    val canScroll = bodyScroll.maxValue > 0
    if (canScroll) {
        // Custom scrollbar: a faint track with a thumb positioned by scroll progress
        val trackTopInset = 10.dp
        val trackHeight = maxHeight - trackTopInset * 2
        val thumbH = 36.dp
        val travel = trackHeight - thumbH
        val progress = (bodyScroll.value.toFloat() / bodyScroll.maxValue).coerceIn(0f, 1f)
        // Example: maxHeight 300dp gives a 280dp track and 244dp of travel; at progress 0.5 the
        // thumb sits at 10 + 122 = 132dp.
        val thumbOffsetY =
            trackTopInset + travel * progress
        // The track's 10dp vertical padding matches trackTopInset, so the thumb's range lines up
        // with the track's ends.
        Box(modifier =
            Modifier.align(Alignment.CenterEnd).padding(end = 5.dp).width(3.dp).fillMaxHeight().padding(vertical = 10.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x14000000)))
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(end = 5.dp).offset(y = thumbOffsetY).width(3.dp).height(thumbH).clip(RoundedCornerShape(2.dp)).background(CdMuted.copy(alpha = 0.55f)))
    }
}
