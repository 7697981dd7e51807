/*
 * The mystic portal card of the Madoka home: a dark violet gradient panel with twinkling stars
 * (PortalStar, placed by fractions of the card) and the way into the 枫华命途大厅. A tap goes to the
 * caller, which checks the user's community before the hall opens.
 */
package com.dorvaza.stardust_story

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

private val portalStars = listOf(
    PortalStar(0.08f, 0.2f, 1.6f, 0, 0f), PortalStar(0.22f, 0.75f, 1.2f, 1, 1.3f),
    PortalStar(0.4f, 0.15f, 2f, 2, 2.1f), PortalStar(0.63f, 0.82f, 1.4f, 0, 0.7f),
    PortalStar(0.78f, 0.3f, 1.8f, 1, 2.8f), PortalStar(0.92f, 0.65f, 1.2f, 2, 1.9f),
)
private val portalStarColors = listOf(Color.White, Color(0xFFFFD1E3), Color(0xFFC9B6FF))

@Composable
fun MysticPortalCard(onClick: () -> Unit) {
    val twinkle by rememberInfiniteTransition(label = "portal").animateFloat(
        0f, 6.28f, infiniteRepeatable(tween(4000), RepeatMode.Restart), label = "twinkle"
    )
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(120.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF2B1B4D), Color(0xFF6B3FA0), Color(0xFFFF8FB8))))
            .bouncyClickable(0.97f, onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            portalStars.forEach { s ->
                val alpha = 0.35f + 0.65f * ((sin(twinkle + s.phaseOffset) + 1f) / 2f)
                drawCircle(portalStarColors[s.colorIndex].copy(alpha), s.radiusDp.dp.toPx(), Offset(size.width * s.xRatio, size.height * s.yRatio))
            }
        }
        Column(Modifier.padding(horizontal = 22.dp)) {
            Text("✦ 神秘传送门", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text("穿过星尘之门，踏入枫华命途大厅", color = Color.White.copy(0.8f), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
