/*
 * Renders the body of a guild sign-in dialog as an object that can be called like a composable
 * lambda. Two pieces of state come from the caller: hasSignedByClick decides the icon, the button
 * colour, the button label and whether the button can be tapped, and showSignDialog is cleared by
 * the close button. Tapping the sign button launches guildSignInTask in the caller's scope,
 * passing it the same hasSignedByClick state. Because every read goes through MutableState.value,
 * a change made elsewhere recomposes this card.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 社团签到弹窗内容 */
class GuildSignContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val guildId: Int,
    private val hasSignedByClick: MutableState<Boolean>,
    private val showSignDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    /**
     * Compose calls this when the object is used as content, so it must run in a composable
     * context such as a dialog body.
     */
    @Composable override fun invoke() {
        val outerModifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
        // Modifier order matters here. The shadow comes before the clip so it is drawn outside the
        // rounded corners. The clip comes before the background so the gradient stays inside them.
        // The final padding insets the content 24dp inside that background, and the 20dp
        // horizontal padding from outerModifier stays outside the shadow.
        val cardModifier = outerModifier.shadow(
            24.dp, RoundedCornerShape(24.dp), clip = false, spotColor = Color.Black.copy(0.3f)
        ).clip(RoundedCornerShape(24.dp)).background(Brush.verticalGradient(listOf(Color.White, Color(0xFFF9F7FE)))).padding(24.dp)
        Column(cardModifier, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("📅 社团签到", color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "每日签到可为社团注入微弱的凝聚力，\n还能领取【签到碎片】哦~",
                color = muted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(24.dp))
            // The icon circle uses the same shadow, clip, then background order, fixed at 80dp
            // square.
            val iconModifier = Modifier.size(80.dp).shadow(8.dp, CircleShape, clip = false, spotColor = pink.copy(0.4f))
                .clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFFFFE9F3), Color(0xFFFFC8DE))))
            Box(iconModifier, contentAlignment = Alignment.Center) {
                Text(if (hasSignedByClick.value) "✅" else "🎁", fontSize = 36.sp)
            }
            Spacer(Modifier.height(24.dp))
            val signButtonModifier = Modifier.fillMaxWidth().height(46.dp).shadow(
                8.dp, RoundedCornerShape(14.dp), clip = false, spotColor = purple.copy(0.3f)
            ).clip(RoundedCornerShape(14.dp)).background(
                if (hasSignedByClick.value) SolidColor(Color.Gray) else Brush.linearGradient(listOf(pinkLight, purple))
            )
            // With enabled false after signing, the click handler ignores taps, so a signed state
            // launches no further task.
            val signClickModifier = Modifier.clickable(enabled = !hasSignedByClick.value) {
                // guildSignInTask is passed as the coroutine block, so it runs in the caller's
                // scope rather than in one tied to this composable.
                scope.launch(block = guildSignInTask(context, guildId, hasSignedByClick))
            }
            Box(signButtonModifier.then(signClickModifier), contentAlignment = Alignment.Center) {
                Text(
                    text = if (hasSignedByClick.value) "今日已签到" else "立即签到",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            Spacer(Modifier.height(12.dp))
            val closeButtonModifier = Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(12.dp))
            // Closing only clears showSignDialog. It leaves hasSignedByClick as it is and does not
            // cancel a task already launched in scope.
            val closeClickModifier = Modifier.clickable { showSignDialog.value = false }
            Box(closeButtonModifier.then(closeClickModifier), contentAlignment = Alignment.Center) {
                Text("关闭", color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
