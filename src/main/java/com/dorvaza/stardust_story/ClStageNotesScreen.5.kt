/*
 * Shows a modal bottom sheet where the user composes a note from a title, a category tag, body
 * text and up to three picked images, then hands it to snSubmitNote. All form state lives in
 * remembered variables inside SnComposeSheet. The image picker's callback and the thumbnail taps
 * both rewrite imageUris, and the submit lambda reads every field at tap time. The back button,
 * the dimmed scrim and the close icon all call the same onDismiss. The sheet moves with the
 * on-screen keyboard by reading the IME inset on each recomposition.
 */
package com.dorvaza.stardust_story

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.DropdownMenu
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
import kotlinx.coroutines.launch

val SnPink = Color(0xFFD8737A)
/**
 * Only the public colours can be used outside this file; the light and pale pinks are private and
 * serve only the image button here.
 */
private val SnPinkL = Color(0xFFF5B7B1)
private val SnPinkPale = Color(0xFFFDF2F1)

val SnInk = Color(0xFF4A3D3A)
val SnInk2 = Color(0xFF8A7A72)
val SnMuted = Color(0xFFB8A8A0)
val SnLine = Color(0xFFF0E8E2)

/**
 * Callers own visibility: this composable never hides itself and only reports dismissal or
 * submission through the two callbacks.
 */
@Composable
private fun SnComposeSheet(onDismiss: () -> Unit, onSubmitted: () -> Unit) {
    val ctx = LocalContext.current
    // The key starts as "inspire" and is resolved to an emoji and label by snTag when the selector
    // row is drawn.
    var tag by remember { mutableStateOf("inspire") }
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var imageUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // This is set before the submit coroutine starts and gates further submit taps while it is
    // true.
    var posting by remember { mutableStateOf(false) }
    var tagOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // This caps the total at three across repeated picks. For example, with 2 images held
            // and 4 picked, remaining is 1, the toast warns, and only the first pick is appended,
            // giving 3. If 3 are already held, remaining is 0 and nothing is added. An empty
            // result, such as a cancelled picker, is ignored entirely.
            val remaining = 3 - imageUris.size
            if (remaining <= 0) {
                Toast.makeText(ctx, "最多 3 张", Toast.LENGTH_SHORT).show()
            } else {
                if (uris.size > remaining) Toast.makeText(ctx, "最多 3 张，多的已忽略", Toast.LENGTH_SHORT).show()
                imageUris = imageUris + uris.take(remaining)
            }
        }
    }

    BackHandler(onBack = onDismiss)
    val density = LocalDensity.current
    // This is the keyboard's bottom inset in pixels. It is 0 while the keyboard is hidden, which
    // is what keyboardOpen tests.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val keyboardOpen = imeBottom > 0
    val sheetMarginBottom = 35.dp
    // This is applied negated in the offset below, so an open keyboard shifts the sheet down by
    // +70dp after imePadding has raised it above the keyboard.
    val imeLift = (-70).dp

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // This limits the sheet to 85% of the available height, so the scrim stays visible above
        // it even when the form is long. The inner verticalScroll takes any overflow.
        val maxSheetHeight = maxHeight * 0.85f
        // This full-screen scrim is drawn before the sheet, so only taps outside the sheet reach
        // it and dismiss.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).bouncyClickable(pressScale = 1f, onClick = onDismiss))
        // Modifier order matters here. The bottom margin and imePadding are applied before clip
        // and background, so they stay transparent space outside the white card. The inner padding
        // comes before verticalScroll, so the padding stays fixed while the content scrolls inside
        // it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .padding(bottom = if (keyboardOpen) 0.dp else sheetMarginBottom)
                .imePadding()
                .offset(y = if (keyboardOpen) -imeLift else 0.dp)
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(Color.White)
                // Swallows taps so they don't reach the dismissing scrim behind the sheet
                .bouncyClickable(pressScale = 1f) {}
                .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("🪶 留下你的舞台剧印记", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = SnInk)
                Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = SnMuted, modifier = Modifier.size(20.dp).bouncyClickable(onClick = onDismiss))
            }
            Spacer(Modifier.height(14.dp))

            Text("📌 标题 / 主题", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = SnInk2, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            BasicTextField(
                value = title,
                onValueChange = { if (it.length <= 20) title = it },
                modifier = Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(13.dp)).background(Color.White).border(1.dp, SnLine, RoundedCornerShape(13.dp)),
                singleLine = true,
                textStyle = TextStyle(color = SnInk, fontSize = 13.sp),
                cursorBrush = SolidColor(SnPink),
                decorationBox = { snTitleDecorationBox(title, it) }
            )
            Spacer(Modifier.height(12.dp))

            Text("🏷️ 分类", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = SnInk2, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            // The dropdown shares this TopStart box with the selector row, so the menu is anchored
            // to that row.
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF8F4F1)).bouncyClickable(pressScale = 0.98f) { tagOpen = true }.padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    val t = snTag(tag)
                    Text("${t.emoji} ${t.label}", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = SnInk)
                }
                DropdownMenu(expanded = tagOpen, onDismissRequest = { tagOpen = false }) {
                    // Choosing a tag replaces the tag key. Closing is left to snTagMenuContent
                    // calling onClose, which clears tagOpen.
                    snTagMenuContent(currentTag = tag, onTagChange = { tag = it }, onClose = { tagOpen = false })
                }
            }
            Spacer(Modifier.height(12.dp))

            Text("📝 你的构思 / 片段（500 字以内）", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = SnInk2, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            BasicTextField(
                value = content,
                onValueChange = { if (it.length <= 500) content = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 200.dp).clip(RoundedCornerShape(13.dp)).background(Color.White).border(1.dp, SnLine, RoundedCornerShape(13.dp)).padding(12.dp),
                textStyle = TextStyle(color = SnInk, fontSize = 13.sp, lineHeight = 21.sp),
                cursorBrush = SolidColor(SnPink),
                decorationBox = { snContentDecorationBox(content, it) }
            )
            Spacer(Modifier.height(5.dp))
            // String.length counts UTF-16 units, so characters outside the Basic Multilingual
            // Plane, such as many emoji, count as 2 toward both this counter and the limit.
            Text("${content.length} / 500", fontSize = 10.5.sp, color = SnMuted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End)
            Spacer(Modifier.height(10.dp))

            Text("🖼️ 上传图片（最多 3 张）", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = SnInk2, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(
                    modifier = Modifier.height(36.dp).clip(RoundedCornerShape(12.dp)).background(SnPinkPale).border(1.5.dp, SnPinkL, RoundedCornerShape(12.dp)).bouncyClickable(pressScale = 0.95f) { picker.launch("image/*") }.padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) { Text("📷 选择图片", fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold, color = SnPink) }
                Spacer(Modifier.width(8.dp))
                // Tapping a thumbnail removes that image by position. The idx is captured when the
                // row is composed, and the list is rebuilt on the next recomposition, so indexes
                // stay aligned with imageUris.
                imageUris.forEachIndexed { idx, uri ->
                    Box(modifier = Modifier.padding(end = 6.dp).size(40.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF3EFF6)).bouncyClickable(pressScale = 0.9f) { imageUris = imageUris.filterIndexed { i, _ -> i != idx } }, contentAlignment = Alignment.TopStart) {
                        AsyncImage(model = uri, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            // The lambda runs on every tap of the button below. The posting check makes repeat
            // taps do nothing once a submission has started.
            val submit = {
                if (!posting) {
                    // Whitespace-only text counts as blank, so a title or body of spaces is
                    // refused with a toast and nothing is sent.
                    if (title.isBlank() || content.isBlank()) Toast.makeText(ctx, "标题和内容都要写哦", Toast.LENGTH_SHORT).show()
                    else {
                        posting = true
                        // The current values of every field are passed at launch time, and the
                        // coroutine runs in this composable's scope, so it is cancelled if the
                        // sheet leaves composition.
                        scope.launch { snSubmitNote(ctx, onSubmitted, imageUris, posting, tag, title, content) }
                    }
                }
            }
            // The label switches to the in-progress text while posting is true, giving feedback
            // while the coroutine runs.
            Box(
                modifier = Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(15.dp)).background(Brush.linearGradient(listOf(SnPinkL, SnPink))).bouncyClickable(pressScale = 0.97f, onClick = submit),
                contentAlignment = Alignment.Center
            ) { Text(if (posting) "发布中…" else "✨ 发布", fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold, color = Color.White) }
        }
    }
}
