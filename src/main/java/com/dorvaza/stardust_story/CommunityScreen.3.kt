/*
 * Draws a full-screen placeholder for a section that is still being built: a top bar with a back
 * button and the title, then a centered block with the caller's icon on a gradient tile, the title
 * again, a status badge, a message and three pulsing dots. Both the system back gesture and the
 * on-screen button call the same back lambda, so the caller decides where navigation goes. One
 * infinite transition feeds a single alpha value to all three dots.
 */
package com.dorvaza.stardust_story

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CommunityBuildingScreen(
    title: String,
    icon: String,
    iconBrush: Brush,
    back: () -> Unit,
) {
    // Pulsing alpha shared by the three progress dots
    val transition = rememberInfiniteTransition(label = "build")
    // Alpha moves from 0.35 to 1 over 1600 ms, then reverses, so one full fade cycle takes 3200
    // ms. Reading the value during composition recomposes the dots on every frame.
    val dots = transition.animateFloat(
        0.35f,
        1f,
        infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "alpha",
    )

    // Catches the system back press for as long as this screen is in composition, so it leaves
    // through the same callback as the button.
    BackHandler(onBack = back)

    // Background comes before the status-bar padding, so the fill extends behind the status bar
    // while the content starts below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clipping comes before the white background, so the fill takes the rounded 12 dp
            // shape.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .bouncyClickable(0.9f) { back() },
                contentAlignment = Alignment.Center,
            ) {
                // The content description is the label that accessibility services read for this
                // icon-only button.
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), tint = ink2)
            }
            Spacer(Modifier.width(12.dp))
            Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }

        // Weight 1 gives this box all the height left under the top bar, so the content is
        // centered in that space rather than in the whole screen.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(horizontal = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The shadow is applied before the clip so it draws outside the tile instead of
                // being cut off. Both use the same 34 dp shape, so the shadow's corners match the
                // tile's.
                Box(
                    modifier = Modifier
                        .size(104.dp)
                        .shadow(18.dp, RoundedCornerShape(34.dp), spotColor = purple.copy(alpha = 0.35f))
                        .clip(RoundedCornerShape(34.dp))
                        .background(iconBrush),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is drawn as text, so any string the caller passes is shown at 48
                    // sp.
                    Text(icon, fontSize = 48.sp)
                }
                Spacer(Modifier.height(22.dp))
                Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp)
                Spacer(Modifier.height(10.dp))
                // Padding comes after the background, so the tinted pill also covers the inner
                // spacing around the badge text.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF5F2FB))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("🛠", fontSize = 12.sp)
                    Spacer(Modifier.width(5.dp))
                    Text("正在努力建设中", color = violet, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(20.dp))
                // The explicit line break and center alignment keep the message as two centered
                // lines.
                Text(
                    "这里还在施工中，我们正一砖一瓦地把它建起来——\n等它开门的那天，一定会第一个通知你 ✦",
                    color = muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 23.sp,
                )
                Spacer(Modifier.height(26.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // All three dots read the same alpha value, so they fade together rather than
                    // one after another.
                    repeat(3) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(pink.copy(alpha = dots.value)),
                        )
                    }
                }
            }
        }
    }
}
