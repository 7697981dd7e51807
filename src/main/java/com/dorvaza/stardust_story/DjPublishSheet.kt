/*
 * The doujin publish sheet: title, type (小说 / 画作), a short description, the first chapter's
 * text, a cover and up to four page images. publishDjPublishSheetWork checks the image sizes and
 * sends the work; on success the sheet closes and the doujin home loads again.
 */
package com.dorvaza.stardust_story

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Every field is remembered state local to the sheet, so each time the sheet enters composition
 * the form starts empty with type "novel". The publish button reads the fields into one form map
 * and passes it, with the cover and page Uri states, to publishDjPublishSheetWork. isPublishing
 * keeps a second tap from starting another request while one is running.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DjPublishSheet(onDismiss: () -> Unit, onPublished: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // Holds the key sent to the server ("novel" or "comic"), not the label shown on the chip.
    val type = remember { mutableStateOf("novel") }
    val desc = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val coverUri = remember { mutableStateOf<Uri?>(null) }
    val chapterUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val isPublishing = remember { mutableStateOf(false) }
    val shown = remember { mutableStateOf(true) }
    // A cancelled pick returns null and leaves any earlier cover in place.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) coverUri.value = uri }
    // New picks are appended to earlier ones and the total is cut to four. Example: with 3 already
    // chosen and 2 picked, only the first new one is kept.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        chapterUris.value = (chapterUris.value + uris).take(4)
    }
    ModalBottomSheet(onDismissRequest = { scope.launch { closeDjPublishSheet(shown, onDismiss) } },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        if (shown.value) Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("发布同人作品", color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            CustomInputField("作品标题", title.value, { title.value = it })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only one chip is ever selected, because each chip's selection is just type.value
                // compared with its own key.
                listOf("novel" to "小说", "comic" to "画作").forEach { (key, label) -> TopicChip(label, type.value == key, onClick = { type.value = key }) }
            }
            CustomInputField("一句话简介", desc.value, { desc.value = it })
            CustomInputField("第一章正文", content.value, { content.value = it })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier.size(80.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFFFF0F6)).bouncyClickable { coverPicker.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    val cover = coverUri.value
                    // Crop fills the 80 dp square whatever the picture's aspect ratio.
                    if (cover != null) AsyncImage(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else Text("＋ 封面", color = pink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chosen page image is drawn by the shared selected-image item, which is
                    // given the whole chapterUris state along with its index.
                    items(chapterUris.value.size) { MadokaBattleSelectedImageItem(chapterUris)(this, it) }
                    // The add tile is hidden once four images are chosen, matching the take(4)
                    // limit in imagePicker.
                    if (chapterUris.value.size < 4) item { MadokaBattleAddImageItem(imagePicker)(this) }
                }
            }
            BouncyGradientButton(if (isPublishing.value) "发布中…" else "发布", onClick = onClick@{
                // Ignores taps while a publish is already in flight.
                if (isPublishing.value) return@onClick
                isPublishing.value = true
                scope.launch {
                    // The fields are read when the coroutine starts, not when publishing ends.
                    val form = mapOf("title" to title.value, "type" to type.value, "description" to desc.value, "content" to content.value)
                    publishDjPublishSheetWork(context, form, onPublished, coverUri, chapterUris)
                    // Cleared once publishDjPublishSheetWork returns, so the button shows 发布 again
                    // and accepts taps.
                    isPublishing.value = false
                }
            })
        }
    }
}
