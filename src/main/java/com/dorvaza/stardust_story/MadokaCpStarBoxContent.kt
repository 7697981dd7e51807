/*
 * Draws a pannable star map of pairs ("double stars") and single stars. A full-size canvas first
 * draws a closed loop of curved gradient links between consecutive pairs, plus faint dashed arcs
 * from every single star to the first pair. Tappable badges are then laid over the canvas at the
 * same coordinates. Every position is the box centre, plus the item's x/y taken as dp, plus the
 * shared pan offset, so lines and badges stay aligned while pan changes. dashFlow moves the link
 * dashes and spin turns each pair's orbit ring. Tapping a pair stores it in selectedCp, while
 * tapping a single star only shows a toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * All state is owned by the caller and passed in. The only field this class writes is selectedCp,
 * and only when a pair badge is tapped.
 */
internal class MadokaCpStarBoxContent(
    private val dashFlow: State<Float>,
    private val doubleStars: MutableState<List<CpDoubleStar>>,
    private val pan: MutableState<Offset>,
    private val context: Context,
    private val selectedCp: MutableState<CpDoubleStar?>,
    private val spin: State<Float>
) {
    /**
     * Must be called with the scope of a BoxWithConstraints, because the centre is taken from its
     * maxWidth and maxHeight.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val density = LocalDensity.current
        // For example, a maxWidth of 360dp at density 2 gives 720px, so cX is 360.
        val cX = with(density) { scope.maxWidth.toPx() } / 2f
        val cY = with(density) { scope.maxHeight.toPx() } / 2f

        Canvas(modifier = Modifier.fillMaxSize()) {
            val stars = doubleStars.value
            // At least two pairs are needed to form links. With zero or one pair, both the links
            // and the white joint dots are skipped.
            if (stars.size > 1) {
                // For example, with cX 360, x 50dp at density 2 (100px) and pan.x of -20, the
                // point lands at 440px.
                val points = stars.map { Offset(cX + it.x.dp.toPx() + pan.value.x, cY + it.y.dp.toPx() + pan.value.y) }
                // The gradient runs diagonally across the whole canvas. Each link's colour
                // therefore depends on where it sits on screen, not on which pairs it joins.
                val brush = Brush.linearGradient(
                    listOf(Color(0xFFFF8FB8), Color(0xFFA78BFA), Color(0xFF6CA8FF)),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height)
                )
                // Closed loop of curved links between consecutive double stars
                for (i in points.indices) {
                    val from = points[i]
                    // The modulo wraps the last point back to the first, closing the loop. With
                    // exactly two pairs, both A→B and B→A are drawn, and they bend to opposite
                    // sides because the bend depends on direction.
                    val to = points[(i + 1) % points.size]
                    val midX = (from.x + to.x) / 2f
                    val midY = (from.y + to.y) / 2f
                    // Control point pushed sideways from the midpoint to bend the link
                    val ctrlX = (midY - from.y) * 0.3f + midX
                    val ctrlY = midY - (midX - from.x) * 0.3f
                    val path = Path().apply {
                        moveTo(from.x, from.y)
                        quadraticBezierTo(ctrlX, ctrlY, to.x, to.y)
                    }
                    // A wide, faint stroke sits under a thin dashed one. The dashes are 24px on
                    // and 70px off, and dashFlow sets their phase, so animating it makes the
                    // dashes travel along the link.
                    drawPath(path, brush, alpha = 0.25f, style = Stroke(width = 8f))
                    drawPath(
                        path, brush, alpha = 0.9f,
                        style = Stroke(width = 2.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(24f, 70f), dashFlow.value))
                    )
                }
                // The dots are drawn after all links so they sit on top of every curve end.
                points.forEach { drawCircle(Color.White.copy(0.7f), radius = 3f, center = it) }
            }
            // Faint arcs from every single star to the first double star
            MOCK_CP_SINGLE.forEach { star ->
                if (doubleStars.value.isNotEmpty()) {
                    val target = doubleStars.value.first()
                    val sx = cX + star.x.dp.toPx() + pan.value.x
                    val sy = cY + star.y.dp.toPx() + pan.value.y
                    val tx = cX + target.x.dp.toPx() + pan.value.x
                    val ty = cY + target.y.dp.toPx() + pan.value.y
                    val path = Path().apply {
                        moveTo(sx, sy)
                        // The control point is the midpoint raised 60px (canvas y grows downward),
                        // so every arc bows upward by a fixed pixel amount regardless of density.
                        quadraticBezierTo((sx + tx) / 2f, (sy + ty) / 2f - 60f, tx, ty)
                    }
                    drawPath(
                        path, Color.White.copy(0.1f),
                        style = Stroke(width = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 10f)))
                    )
                }
            }
        }

        // These badges come after the Canvas in the same box, so they render above the lines.
        // Subtracting 15dp centres each 30dp badge on its point.
        MOCK_CP_SINGLE.forEach { star ->
            Box(
                modifier = Modifier
                    .offset { IntOffset((cX + star.x.dp.toPx() + pan.value.x - 15.dp.toPx()).roundToInt(), (cY + star.y.dp.toPx() + pan.value.y - 15.dp.toPx()).roundToInt()) }
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Color(star.c1), Color(star.c2))))
                    .border(1.dp, Color.White.copy(0.2f), CircleShape)
                    .bouncyClickable(0.9f) { Toast.makeText(context, "【孤星档案】${star.name}\n等待引力捕获...", Toast.LENGTH_SHORT).show() },
                contentAlignment = Alignment.Center
            ) { Text(text = star.emoji, fontSize = 14.sp) }
        }


        // A pair whose char1 or char2 has no match in CP_CHARACTERS gets no badge. Its links are
        // still drawn, because the canvas loop does not look up characters.
        doubleStars.value.forEach { cp ->
            val c1 = CP_CHARACTERS.find { it.id == cp.char1 }
            val c2 = CP_CHARACTERS.find { it.id == cp.char2 }
            if (c1 != null && c2 != null) {
                Box(
                    modifier = Modifier
                        .offset { IntOffset((cX + cp.x.dp.toPx() + pan.value.x - 45.dp.toPx()).roundToInt(), (cY + cp.y.dp.toPx() + pan.value.y - 45.dp.toPx()).roundToInt()) }
                        .size(90.dp)
                        .bouncyClickable(0.95f) { selectedCp.value = cp },
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.size(90.dp)) {
                        // This is 45dp for the 90dp canvas. The outer ring is inset by half its
                        // 1dp stroke so it is not cut off at the edge.
                        val radius = size.minDimension / 2f
                        drawCircle(
                            Color(c1.color).copy(0.45f),
                            radius = radius - 0.5.dp.toPx(),
                            style = Stroke(width = 1.dp.toPx())
                        )
                        // Rotating dashed orbit with a small satellite on top
                        rotate(spin.value) {
                            drawCircle(
                                Color.White.copy(0.35f),
                                radius = radius - 6.dp.toPx(),
                                style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 8f)))
                            )
                            // The satellite sits at the top centre, 1dp down, near the outer ring
                            // rather than on the dashed ring, which is 6dp in.
                            drawCircle(Color.White, radius = 3.dp.toPx(), center = Offset(size.width / 2f, 1.dp.toPx()))
                            // The halo is drawn after the dot, so it covers it with a translucent
                            // layer.
                            drawCircle(Color.White.copy(0.35f), radius = 6.dp.toPx(), center = Offset(size.width / 2f, 1.dp.toPx()))
                        }
                    }
                    // This centre dot is placed before the avatars, so the avatars, whose edges
                    // reach 1dp past the middle, overlap it.
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(0.9f))
                            .whiteGlow()
                    )
                    // The avatar centres are 36dp apart and each is 38dp wide, so they overlap by
                    // 2dp in the middle. The second avatar draws over the first there.
                    Box(
                        modifier = Modifier
                            .offset(x = (-18).dp)
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Brush.linearGradient(listOf(Color(c1.c1), Color(c1.c2))))
                            .border(1.5f.dp, Color.White.copy(0.8f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) { CpAvaFace(c1, 18.sp) }
                    Box(
                        modifier = Modifier
                            .offset(x = 18.dp, y = 0.dp)
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Brush.linearGradient(listOf(Color(c2.c1), Color(c2.c2))))
                            .border(1.5f.dp, Color.White.copy(0.8f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) { CpAvaFace(c2, 18.sp) }
                    // The label's 62dp downward offset places it past the badge's 45dp
                    // half-height, below the orbit ring.
                    Box(
                        modifier = Modifier
                            .offset(y = 62.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(0.45f))
                            .border(1.dp, Color.White.copy(0.1f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 10.dp, vertical = 2f.dp)
                    ) { Text(cp.name, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold) }
                }
            }
        }
    }
}
