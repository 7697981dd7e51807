/*
 * Renders one character cell of a lazy row or grid: an avatar tile, a name label, and optional
 * glow, sparkle and rank decorations. The cell reads the character list, the selected id and the
 * set of lit ids from three shared MutableState holders. Tapping the cell writes its id back into
 * the selected-id state. Every cell reading those holders then recomposes, so at most one id is
 * shown as selected at a time.
 */
package com.dorvaza.stardust_story

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

/**
 * Holds only the shared state; the cell's layout is built in invoke, which is called once per lazy
 * item with that item's position.
 */
internal class ClDangoItemContent(
    private val chars: MutableState<List<CdChar>>,
    private val currentChar: MutableState<String>,
    private val litSlugs: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within the current character list, or this lookup throws.
        val cc = chars.value[index]
        // Selection is an id comparison, so two entries with the same id would both show as
        // selected.
        val selected = currentChar.value == cc.id

        val isLit = cc.id in litSlugs.value
        // The infinite transition is created even when the character is not lit, so every cell
        // runs a pulse animation.
        val litTransition = rememberInfiniteTransition(label = "lit")
        // Animates between 0.5 and 1 over 1000 ms and then reverses, giving a two-second breathing
        // cycle that drives both the glow and the sparkle badge.
        val litPulse = litTransition.animateFloat(
            initialValue = 0.5f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1000, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "litPulse"
        )

        // Sets the selected id on tap; other cells lose their selected styling when they recompose
        // against the new value.
        Column(Modifier.width(64.dp).bouncyClickable(pressScale = 0.92f, onClick = { currentChar.value = cc.id }),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Box {
                // The modifier order matters here. The 2 dp lift is applied first, so the glow
                // moves with the tile. The glow is drawn before the clip, so it can spread past
                // the 56 dp bounds. The lit gold border takes precedence over the selected pink
                // border.
                Box(Modifier.size(56.dp).offset(y = if (selected) (-2).dp else 0.dp)
                    .drawBehind {
                        // Pulsing golden glow behind lit characters
                        if (isLit) {
                            // With the pulse between 0.5 and 1, the inner ring's alpha moves
                            // between 0.2 and 0.4. The outer ring is scaled by a further 0.4,
                            // giving 0.08 to 0.16.
                            val glowAlpha = litPulse.let { it.value * 0.4f }
                            // For the 56 dp tile, minDimension is 56 dp, so the rings have radii
                            // of 33.6 dp and about 42.6 dp.
                            drawCircle(color = Color(0xFFFFD166).copy(alpha = glowAlpha), radius = size.minDimension * 0.6f)
                            drawCircle(color = Color(0xFFFFD166).copy(alpha = glowAlpha * 0.4f), radius = size.minDimension * 0.76f)
                        }
                    }
                    .shadow(if (selected) 8.dp else 3.dp, RoundedCornerShape(20.dp),
                        spotColor = if (selected) CdPink.copy(alpha = 0.45f) else Color.Black.copy(alpha = 0.08f))
                    .clip(RoundedCornerShape(20.dp)).background(Color.White)
                    .border(2.5.dp, if (isLit) Color(0xFFFFD166) else if (selected) CdPink else Color.Transparent,
                        RoundedCornerShape(20.dp)),
                    contentAlignment = Alignment.Center) {
                    // An empty avatar URL falls back to showing the character's emoji as text.
                    if (cc.avatarUrl.isNotEmpty()) {
                        AsyncImage(model = cc.avatarUrl, contentDescription = cc.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop)
                    } else {
                        Text(cc.emoji, fontSize = 26.sp)
                    }
                }

                if (isLit) {
                    // The sparkle badge is placed outside the top-end corner by the offset. Its
                    // opacity follows the same pulse as the glow, so the two stay in step.
                    Box(Modifier.align(Alignment.TopEnd).offset(6.dp, (-8).dp).size(20.dp)
                        .graphicsLayer { alpha = litPulse.value }
                        .shadow(8.dp, CircleShape, spotColor = Color(0xFFFFD166))
                        .clip(CircleShape).background(Color.White),
                        contentAlignment = Alignment.Center) {
                        Text("✨", fontSize = 12.sp)
                    }
                }

                // Rank badge for list positions 1 to 3
                if (index in 1..3) {
                    val rankEmoji = when (index) {
                        1 -> "\uD83D\uDC51"
                        2 -> "\uD83E\uDD48"
                        else -> "\uD83E\uDD49"
                    }
                    val rankColor = when (index) {
                        1 -> Brush.linearGradient(listOf(Color(0xFFFFC46B), Color(0xFFFF8A5B)))
                        2 -> Brush.linearGradient(listOf(Color(0xFFC4A6FF), Color(0xFF8E7BFF)))
                        else -> Brush.linearGradient(listOf(Color(0xFFA8D8FF), Color(0xFF7C9CFF)))
                    }
                    // The badge is shifted 4 dp beyond the top-start corner, and its white ring
                    // separates it from the tile edge.
                    Box(Modifier.align(Alignment.TopStart).offset((-4).dp, (-4).dp)
                        .size(20.dp)
                        .shadow(2.dp, CircleShape, spotColor = Color.Black.copy(alpha = 0.15f))
                        .clip(CircleShape)
                        .background(rankColor)
                        .border(2.dp, Color.White, CircleShape),
                        contentAlignment = Alignment.Center) {
                        Text(rankEmoji, fontSize = 10.sp)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // A single line with an ellipsis keeps long names within the 64 dp column width.
            Text(cc.name, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                color = if (selected) CdPink else CdMuted,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
