/*
 * CP 星图 of the Madoka home: a pannable star map of CP pairs and lone stars (MadokaCpStarBoxContent),
 * a pair's detail sheet (like it, its messages paged as the list nears its end), the sheet that
 * weaves a new CP from two characters, and the sheet of my CPs, where one is deleted after a
 * confirmation. The map reloads whenever cpRefreshKey changes.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// 星图上的角色
internal val CP_CHARACTERS = listOf(
    CpCharacter("madoka", "鹿目圆", "🌸", 0xFFFFC8DE, 0xFFFF8FB8, 0xFFFF8FB8),
    CpCharacter("homura", "晓美焰", "🖤", 0xFFB9A7E8, 0xFF6B4FA0, 0xFFA78BFA),
    CpCharacter("sayaka", "美树沙耶香", "🎵", 0xFFA8D8FF, 0xFF5B9BEA, 0xFF6CA8FF),
    CpCharacter("kyoko", "佐仓杏子", "🍎", 0xFFFFB3A8, 0xFFE8554E, 0xFFFF7A6B),
    CpCharacter("mami", "巴麻美", "🫖", 0xFFFFE3A0, 0xFFF0B43C, 0xFFFFC94D),
)

// 尚未被引力捕获的孤星
internal val MOCK_CP_SINGLE = listOf(
    CpSingleStar("nagisa", "百江渚", "🧀", 0xFFFFD9E8, 0xFFFFA8C8, -130f, 230f),
    CpSingleStar("kyubey", "丘比", "🐱", 0xFFF2F2F2, 0xFFD8D0E8, 140f, -240f),
)

/**
 * The dark background of the star map; the header pills draw on top of it.
 */
private val cpNight = Color(0xFF1A1033)

/**
 * The loaded CPs, the pan offset and two looping animations feed MadokaCpStarBoxContent. Tapping a
 * pair selects it and opens the detail sheet. The detail, create and my-list sheets each end by
 * bumping cpRefreshKey or closing, and a new key value reloads the map.
 */
@Composable
fun MadokaCpStarScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val doubleStars = remember { mutableStateOf<List<CpDoubleStar>>(emptyList()) }
    // The pan offset is kept across recompositions and handed to the map content, which receives
    // it with the stars.
    val pan = remember { mutableStateOf(Offset.Zero) }
    val selectedCp = remember { mutableStateOf<CpDoubleStar?>(null) }
    val cpRefreshKey = remember { mutableStateOf(0) }
    val showCreateSheet = remember { mutableStateOf(false) }
    val showMyList = remember { mutableStateOf(false) }
    val transition = rememberInfiniteTransition(label = "cp")
    // dashFlow runs linearly from 0 to -94 every 2 seconds and jumps back to 0; spin runs from 0
    // to 360 every 12 seconds. Both restart forever while the screen is shown.
    val dashFlow = transition.animateFloat(0f, -94f, infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Restart), label = "dash")
    val spin = transition.animateFloat(0f, 360f, infiniteRepeatable(tween(12000, easing = LinearEasing), RepeatMode.Restart), label = "spin")

    // Runs on first show and whenever cpRefreshKey changes. The detail sheet's dismiss, a
    // successful create passed the key, and a successful delete all increment it.
    LaunchedEffect(cpRefreshKey.value) { loadCps(context, doubleStars) }

    Box(Modifier.fillMaxSize().background(cpNight)) {
        // pointerInput(Unit) installs the drag detector once. Each drag delta is added to pan with
        // no bounds, so the map can be dragged any distance.
        BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) { detectDragGestures { _, drag -> pan.value += drag } }) {
            // MadokaCpStarBoxContent returns a function that is called with the BoxWithConstraints
            // scope, so it can read the box's size.
            MadokaCpStarBoxContent(dashFlow, doubleStars, pan, context, selectedCp, spin)(this)
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ CP 星图", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.bouncyClickable(onClick = onBack))
            Spacer(Modifier.weight(1f))
            CpPill("我的CP") { showMyList.value = true }
            CpPill("＋ 织星") { showCreateSheet.value = true }
        }
    }
    // Closing the detail sheet clears the selection and bumps the refresh key, so like and heat
    // changes made in the sheet come back from the server.
    selectedCp.value?.let { cp -> CpStarDetailSheet(cp) { selectedCp.value = null; cpRefreshKey.value++ } }
    if (showCreateSheet.value) CpCreateSheet(showCreateSheet, cpRefreshKey)
    // The list is filtered from the currently loaded CPs at each composition, so after a delete
    // refresh it shows the reloaded set.
    if (showMyList.value) CpMyListSheet(doubleStars.value.filter { it.isMine }, cpRefreshKey) { showMyList.value = false }
}

@Composable
private fun CpPill(text: String, onClick: () -> Unit) {
    // The 8dp start padding comes before the clip, so it spaces the pills apart instead of
    // enlarging the pill.
    Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(14.dp))
        .background(Color.White.copy(0.15f)).bouncyClickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp))
}

// CP 详情：点赞（热度）与留言，滑到底部附近时加载下一页
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CpStarDetailSheet(cp: CpDoubleStar, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // cp.id is a String, and toInt throws if it is not a decimal integer.
    val cpId = cp.id.toInt()
    // liked, likes and heat start from the values loaded with the map and change locally from here
    // on; the map sees them only after its reload.
    val liked = remember { mutableStateOf(cp.isLiked) }
    val likes = remember { mutableStateOf(cp.likes) }
    val heat = remember { mutableStateOf(cp.heat) }
    val messages = remember { mutableStateOf<List<CpMessage>>(emptyList()) }
    val isLoadingMsg = remember { mutableStateOf(false) }
    val hasMoreMsg = remember { mutableStateOf(true) }
    val msgPage = remember { mutableStateOf(1) }
    val msgListState = rememberLazyListState()
    // Both lookups return null for an id missing from CP_CHARACTERS. The header then shows no
    // emoji and falls back to the raw id for the name.
    val c1 = CP_CHARACTERS.find { it.id == cp.char1 }
    val c2 = CP_CHARACTERS.find { it.id == cp.char2 }

    // This resolves to the CP overload of loadMessages, because messages holds List<CpMessage>;
    // the character overload takes MadokaCharMessage.
    LaunchedEffect(cpId) { loadMessages(context, cpId, isLoadingMsg, hasMoreMsg, messages, msgPage, 1, true) }
    LaunchedEffect(msgListState) {
        // Here an empty layout maps to index 0 instead of null. CpStarDetailMsgFilter and
        // CpStarDetailMsgCollector get the paging states and the cp id.
        CpStarDetailMsgFilter(snapshotFlow { msgListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }, msgListState)
            .collect(CpStarDetailMsgCollector(hasMoreMsg, isLoadingMsg, msgPage, context, cpId, messages))
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text("${c1?.emoji ?: ""}${c2?.emoji ?: ""} ${cp.name}", color = ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text("${c1?.name ?: cp.char1} × ${c2?.name ?: cp.char2}", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
            Text("「${cp.quote}」", color = ink2, fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (liked.value) "💖 ${likes.value}" else "🤍 ${likes.value}", color = pink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFFFFF0F6)).bouncyClickable {
                        // The like flips and the count moves before the request. With liked false
                        // and 5 likes, the pill shows 💖 6 at once. The values from before the tap
                        // go to toggleCpStarLike together with the states.
                        val oldLiked = liked.value
                        val oldLikes = likes.value
                        liked.value = !oldLiked
                        likes.value = oldLikes + if (oldLiked) -1 else 1
                        scope.launch { toggleCpStarLike(context, cpId, oldLiked, oldLikes, liked, likes, heat) }
                    }.padding(horizontal = 14.dp, vertical = 6.dp))
                Text("  🔥 热度 ${heat.value}", color = muted, fontSize = 13.sp)
            }
            Text("星语留言", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
            // The list is capped at 320dp, so it scrolls inside the sheet and its last visible
            // index can change, which the paging watcher above depends on.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp), state = msgListState) {
                items(messages.value.size) { i ->
                    val m = messages.value[i]
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Row {
                            Text(m.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text("  ${m.badge}", color = purple, fontSize = 11.sp)
                            Spacer(Modifier.weight(1f))
                            Text(m.time, color = muted, fontSize = 11.sp)
                        }
                        Text(m.content, color = ink2, fontSize = 13.sp)
                    }
                }
                // The footer appears only once paging has stopped and no load is running. An empty
                // list then reads as having no messages at all.
                if (!hasMoreMsg.value && !isLoadingMsg.value) item {
                    Text(if (messages.value.isEmpty()) "还没有星语" else "没有更多了", color = muted, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
                }
            }
        }
    }
}

// 织星：CP 名、两位角色与一句台词
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CpCreateSheet(showCreateSheet: MutableState<Boolean>, cpRefreshKey: MutableState<Int>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val quote = remember { mutableStateOf("") }
    // The pickers default to the first two characters, so the two stars start out different.
    // Nothing here stops the same character being picked twice.
    val char1 = remember { mutableStateOf(CP_CHARACTERS[0].id) }
    val char2 = remember { mutableStateOf(CP_CHARACTERS[1].id) }
    // Content is drawn only while shown is true. On dismiss, closeCpCreateSheet gets a lambda that
    // clears showCreateSheet, together with this flag.
    val shown = remember { mutableStateOf(true) }
    ModalBottomSheet(onDismissRequest = { scope.launch { closeCpCreateSheet({ showCreateSheet.value = false }, shown) } },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        if (shown.value) Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("✦ 织一颗新星", color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            CustomInputField("CP 名", name.value, { name.value = it })
            // One loop builds both pickers. picked is the state each row writes into, so the two
            // rows stay independent.
            listOf("星1" to char1, "星2" to char2).forEach { (label, picked) ->
                Text(label, color = muted, fontSize = 12.sp)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(CP_CHARACTERS.size) { i ->
                        val c = CP_CHARACTERS[i]
                        TopicChip("${c.emoji}${c.name}", picked.value == c.id, onClick = { picked.value = c.id })
                    }
                }
            }
            CustomInputField("一句台词", quote.value, { quote.value = it })
            BouncyGradientButton("织入星图", onClick = {
                scope.launch { createMadokaCp(context, name.value, char1.value, char2.value, quote.value, showCreateSheet, cpRefreshKey) }
            })
        }
    }
}

// 我的 CP：删除前先确认
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CpMyListSheet(mine: List<CpDoubleStar>, cpRefreshKey: MutableState<Int>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Same pattern as the create sheet: the list is drawn only while shown is true, and dismissing
    // goes through closeCpMyListSheet with onDismiss.
    val shown = remember { mutableStateOf(true) }
    // Holds the CP waiting for confirmation. While it is non-null, the dialog below is shown.
    val pendingDelete = remember { mutableStateOf<CpDoubleStar?>(null) }
    ModalBottomSheet(onDismissRequest = { scope.launch { closeCpMyListSheet(onDismiss, shown) } },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        if (shown.value) LazyColumn(Modifier.padding(horizontal = 20.dp), contentPadding = PaddingValues(bottom = 30.dp)) {
            item { Text("我的 CP", color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 8.dp)) }
            if (mine.isEmpty()) item { Text("还没有织过星，去织一颗吧", color = muted, fontSize = 13.sp) }
            items(mine.size) { i ->
                val cp = mine[i]
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(cp.name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("💖 ${cp.likes}  🔥 ${cp.heat}", color = muted, fontSize = 12.sp)
                    }
                    // CpMyListSheetPendingDelete builds the click handler from this cp and the
                    // pendingDelete state.
                    Text("删除", color = pink, fontSize = 13.sp, modifier = Modifier.bouncyClickable(onClick = CpMyListSheetPendingDelete(cp, pendingDelete)).padding(8.dp))
                }
            }
        }
    }
    // The dialog sits outside the sheet's content, so it appears over the sheet. Confirming clears
    // pendingDelete before launching the delete, so the dialog closes at once.
    pendingDelete.value?.let { cp ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除 CP") },
            text = { Text("确定让「${cp.name}」从星图中消散吗？") },
            confirmButton = { TextButton(onClick = { pendingDelete.value = null; scope.launch { deleteMadokaCp(context, cp, cpRefreshKey) } }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } }
        )
    }
}

// 删除我的 CP，成功后刷新星图
private suspend fun deleteMadokaCp(context: Context, cp: CpDoubleStar, cpRefreshKey: MutableState<Int>) {
    try {
        // The CP's id is sent as the String it was loaded as.
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "madoka_cp_delete", "cp_id" to cp.id)))
        // The server's message is preferred. Only when it is missing does the text depend on
        // success.
        Toast.makeText(context, json.optString("message", if (json.optBoolean("success")) "已删除" else "删除失败"), Toast.LENGTH_SHORT).show()
        // Bumping the key restarts the loading effect of the screen, and the deleted CP drops out
        // of the map and, through the filter, out of this list.
        if (json.optBoolean("success")) cpRefreshKey.value++
    } catch (_: Exception) {}
}

// 星图上的全部 CP
private suspend fun loadCps(context: Context, doubleStars: MutableState<List<CpDoubleStar>>) {
    try {
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "madoka_cp_list")))
        // A reply with success false is dropped silently, and the map keeps its previous stars.
        if (!json.optBoolean("success")) return
        val arr = json.getJSONObject("data").optJSONArray("cps")
        doubleStars.value = (0 until (arr?.length() ?: 0)).map { i ->
            val o = arr!!.getJSONObject(i)
            // optDouble without a default gives NaN for a missing x or y, and toFloat keeps it as
            // NaN. like_count and heat default to 0.
            CpDoubleStar(o.optString("id"), o.optString("char1_id"), o.optString("char2_id"), o.optString("name"), o.optString("quote"),
                o.optDouble("x").toFloat(), o.optDouble("y").toFloat(), o.optBoolean("is_mine"), o.optInt("like_count"), o.optInt("heat"), o.optBoolean("is_liked"))
        }
    } catch (e: Exception) {
        // The catch covers a missing data object too, which shows the same network toast.
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}

// 加载 CP 留言的第 pageNum 页；reset 时替换列表
suspend fun loadMessages(
    context: Context, cpId: Int, isLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    messages: MutableState<List<CpMessage>>, page: MutableState<Int>, pageNum: Int, reset: Boolean,
) {
    // The CP endpoint uses cp_id. Every message gets the fixed 🌙 emoji, and name, badge, content,
    // time and avatar are read from the server.
    loadMadokaPage(context, mapOf("action" to "madoka_cp_messages", "cp_id" to cpId.toString()), "messages", isLoading, hasMore, messages, page, pageNum, reset) { o ->
        CpMessage(o.optString("name"), "🌙", o.optString("badge"), o.optString("content"), o.optString("time"), o.optString("avatar"))
    }
}
