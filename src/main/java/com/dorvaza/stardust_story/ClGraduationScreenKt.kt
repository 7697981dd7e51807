/*
 * Shows a bottom sheet for posting one photo and a message of at most 150 characters over a dimmed
 * full-screen backdrop. Local state holds the chosen image Uri, the message text and a submitting
 * flag. The image comes from the system content picker and the text from a length-capped field.
 * The publish button hands those state holders, along with the context, coroutine scope and
 * onSubmit, to submitClicked, and its label follows the submitting flag. The back key, the
 * backdrop and the close icon all end in onDismiss.
 */
package com.dorvaza.stardust_story

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// 毕业页配色
private val GdPink = Color(0xFFD8737A)
/**
 * Light pink used for the picker button border and as the start colour of the publish gradient.
 */
private val GdPinkL = Color(0xFFF5B7B1)
private val GdPinkPale = Color(0xFFFDF2F1)
/**
 * GdInk colours the title and typed text, GdInk2 the section labels, GdMuted the hint, counter and
 * close icon, and GdLine the message field border.
 */
private val GdInk = Color(0xFF4A3D3A)
private val GdInk2 = Color(0xFF8A7A72)
private val GdMuted = Color(0xFFB8A8A0)
private val GdLine = Color(0xFFF0E8E2)

/**
 * 上传记忆弹窗：半透明蒙版[#00000073] + 底弹 sheet[radius 26 顶部]
 *  - 标题「📷 上传你的毕业记忆」+ x
 *  - 📷 上传照片（1 张） + 选择图片按钮
 *  - 💬 毕业寄语（150 字以内）输入框 + 计数
 *  - 发布按钮 linear-gradient
 */
@Composable
private fun GdUploadSheet(onDismiss: () -> Unit, onSubmit: () -> Unit) {
    // While the sheet is in composition, a back press runs onDismiss instead of the default back
    // handling.
    BackHandler { onDismiss() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects so the same holders can be passed to submitClicked,
    // which can read and write them. The delegated vars below are only views onto these holders.
    val uriState = remember { mutableStateOf<Uri?>(null) }
    val messageState = remember { mutableStateOf("") }
    val submittingState = remember { mutableStateOf(false) }
    var selectedUri by uriState
    var message by messageState
    // Read-only here, so only code given submittingState can change the flag.
    val isSubmitting by submittingState

    val density = LocalDensity.current
    // The keyboard counts as visible only when the IME bottom inset is positive. A closed keyboard
    // gives 0, which makes this false.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    // GetContent delivers null when the picker is cancelled, and the let then keeps the earlier
    // selection instead of clearing it.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { selectedUri = it }
    }

    // The outer imePadding lifts the whole layer, scrim and sheet, above the keyboard.
    Box(Modifier.fillMaxSize().imePadding()) {
        // The scrim is drawn first so the sheet lies above it. Any tap that reaches it dismisses
        // the sheet.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .bouncyClickable(1f) { onDismiss() }
        )
            // While the keyboard shows, the 35dp bottom gap is dropped and the sheet is shifted
            // 72dp down. Clip and background come after these, so they shape the visible card. The
            // empty click handler consumes taps inside the card so they never reach the dismissing
            // scrim. verticalScroll comes last, so content scrolls once it passes the 540dp cap.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .heightIn(max = 540.dp)
                    .padding(bottom = if (imeVisible) 0.dp else 35.dp)
                    .imePadding()
                    .offset(y = if (imeVisible) 72.dp else 0.dp)
                    .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .background(Color.White)
                    .bouncyClickable(1f) { /* 吞点击 */ }
                    .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 22.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // 头：标题 + x
                Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text("📷 上传你的毕业记忆", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = GdInk)
                    // The close icon dismisses exactly as the scrim and back key do.
                    Icon(Icons.Outlined.Close, "关闭", modifier = Modifier.size(20.dp).bouncyClickable { onDismiss() }, tint = GdMuted)
                }
                Spacer(Modifier.height(14.dp))

                // 照片上传
                Text("🖼️ 上传照片（1 张）", color = GdInk2, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
                Box(
                    Modifier.height(36.dp).clip(RoundedCornerShape(12.dp)).background(GdPinkPale)
                        .border(1.5.dp, GdPinkL, RoundedCornerShape(12.dp))
                        .bouncyClickable(0.95f) { pickImage.launch("image/*") }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) { Text("📷 选择图片", color = GdPink, fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold) }

                // The preview appears only while a Uri is held. Tapping the thumbnail sets it back
                // to null, which removes the preview. Only one Uri is kept, so picking again
                // replaces it.
                selectedUri?.let { uri ->
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Box(
                            Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF3EFF6))
                                .bouncyClickable(0.9f) { selectedUri = null }
                        ) { AsyncImage(uri, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    }
                }
                Spacer(Modifier.height(14.dp))

                // 留言
                Text("💬 毕业寄语（150 字以内）", color = GdInk2, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
                // Any edit that would exceed 150 characters is rejected whole rather than
                // truncated. For example, pasting 20 characters into 140 leaves the text
                // unchanged.
                BasicTextField(
                    value = message,
                    onValueChange = { if (it.length <= 150) message = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 120.dp)
                        .clip(RoundedCornerShape(13.dp)).background(Color.White)
                        .border(1.dp, GdLine, RoundedCornerShape(13.dp)).padding(12.dp),
                    textStyle = TextStyle(color = GdInk, fontSize = 13.sp, lineHeight = 21.sp),
                    cursorBrush = SolidColor(GdPink),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth()) {
                            // The hint shows only while the message is empty and sits under the
                            // real field. inner() must still be called, or the editable text is
                            // never drawn.
                            if (message.isEmpty()) Text("写下对同学、校园或未来的祝福...", color = GdMuted, fontSize = 13.sp)
                            inner()
                        }
                    }
                )
                Spacer(Modifier.height(5.dp))
                // Uses the same length count as the 150 cap, so 42 typed characters shows as
                // 42/150.
                Text("${message.length}/150", color = GdMuted, fontSize = 10.5.sp, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth())

                // The publish button below passes the state holders, not their current values, so
                // submitClicked sees the selection as it stands at tap time. The label reads as in
                // progress while the submitting flag is true.
                Spacer(Modifier.height(12.dp))

                // 发布按钮
                Box(
                    Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(15.dp))
                        .background(Brush.linearGradient(listOf(GdPinkL, GdPink)))
                        .bouncyClickable(0.97f) { submitClicked(ctx, scope, submittingState, uriState, messageState, onSubmit) },
                    contentAlignment = Alignment.Center
                ) { Text(if (isSubmitting) "发布中…" else "✨ 发布", fontSize = 13.5.sp, color = Color.White, fontWeight = FontWeight.ExtraBold) }
            }
    }
}
