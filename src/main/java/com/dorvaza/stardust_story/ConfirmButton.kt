/*
 * The pink-to-purple primary button of the account dialogs. While isLoading it turns grey, shows a
 * spinner and ignores taps.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * It is a RowScope extension because it uses weight(1.5f). Next to a sibling of weight 1, for
 * example, it takes 1.5 of 2.5 parts, which is 60% of the row.
 */
@Composable
fun RowScope.ConfirmButton(text: String, isLoading: Boolean, onClick: () -> Unit) {
    // clickable(enabled = !isLoading) drops taps while loading, so repeated taps during a request
    // do not run onClick again. A plain grey SolidColor and the gradient are both Brush values, so
    // one background call takes either.
    Box(
        modifier = Modifier.weight(1.5f)
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isLoading) SolidColor(Color.Gray) else Brush.linearGradient(listOf(pinkLight, purple)))
            .clickable(enabled = !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The spinner takes the label's place, and the fixed 44 dp height keeps the button from
        // changing size when it swaps in.
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
