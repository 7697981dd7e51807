/*
 * Plays a story's lines over the map: the portraits of the line (the speaker bright, the others
 * dimmed), the speaker's name and text; a tap goes to the next line, "跳过" to the end. After the
 * last line onFinish runs (the caller settles the story).
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * index is the only state. It is keyed on lines, so it restarts at 0 whenever a different list is
 * passed.
 */
@Composable
internal fun GameStoryPlayer(lines: List<StoryLine>, onFinish: () -> Unit) {
    val index = remember(lines) { mutableIntStateOf(0) }
    // getOrNull keeps an empty list from throwing. Then no portraits are drawn, the name and text
    // are blank, and the counter reads "1/0".
    val line = lines.getOrNull(index.intValue)
    // Advances until the last line; on the last line a tap calls onFinish instead. Example: with 3
    // lines, the third tap finishes, and any further tap calls onFinish again.
    val next = { if (index.intValue < lines.lastIndex) index.intValue++ else onFinish() }
    // The dimmed backdrop covers the whole screen and turns any tap outside 跳过 into next().
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable { next() }) {
        Text("跳过", color = Color.White, fontSize = 13.sp, modifier = Modifier.align(Alignment.TopEnd).padding(top = 36.dp, end = 16.dp)
            .background(Color(0x66000000), RoundedCornerShape(8.dp)).clickable { onFinish() }.padding(10.dp, 5.dp))
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp, 0.dp, 16.dp, 40.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Portraits are ordered left, center, right. A pos outside those three gets
                // indexOf -1, so it sorts before left.
                line?.portraits?.sortedBy { listOf("left", "center", "right").indexOf(it.pos) }?.forEach { p ->
                    Column(Modifier.alpha(if (p.isSpeaker) 1f else 0.5f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // An empty sprite falls back to 🌸, which GameMapIcon draws as text.
                        GameMapIcon(p.sprite.ifEmpty { "🌸" }, 72.dp)
                        Text(p.name, color = Color.White, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Column(Modifier.fillMaxWidth().background(Color(0xEE2A1240), RoundedCornerShape(14.dp)).padding(14.dp)) {
                Text(line?.speakerName ?: "", color = GamePink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(line?.text ?: "", color = Color.White, fontSize = 14.sp)
                // Example: on the second of five lines the counter reads "2/5 ▼".
                Text("${index.intValue + 1}/${lines.size} ▼", color = Color(0x99FFFFFF), fontSize = 11.sp, modifier = Modifier.align(Alignment.End))
            }
        }
    }
}
