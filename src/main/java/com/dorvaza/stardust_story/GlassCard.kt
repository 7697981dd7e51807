/*
 * Translucent white rounded card with a soft purple shadow; the whole card is tappable and bounces.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * innerPadding spaces the content in from the border, and cornerRadius shapes the shadow, clip and
 * border alike. onClick fires for a tap anywhere on the card.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    innerPadding: Dp,
    cornerRadius: Dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // One shape is shared by the shadow, clip and border, so their corners line up.
    val shape = RoundedCornerShape(cornerRadius)
    // The order matters. The click and shadow apply to the full rounded shape. clip then keeps the
    // translucent fill inside the corners. The border is drawn next, and the padding comes last,
    // so content sits inside the border.
    Box(
        modifier = modifier
            .bouncyClickable(0.98f, onClick)
            .shadow(6.dp, shape, spotColor = purple.copy(alpha = 0.2f))
            .clip(shape)
            .background(Color.White.copy(alpha = 0.85f))
            .border(1.dp, Color.White, shape)
            .padding(innerPadding)
    ) { content() }
}
