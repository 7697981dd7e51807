/*
 * Welcome header of the 星之梦 (Yumemi) community home: a star-blue gradient card with a greeting.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WelcomeHeader() {
    Column(
        Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFA8C8FF), Color(0xFFC9B6FF))))
            .padding(20.dp)
    ) {
        Text("欢迎来到星之梦 ⭐", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text("在星象馆的穹顶下，和大家分享你的故事吧～", color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
    }
}
