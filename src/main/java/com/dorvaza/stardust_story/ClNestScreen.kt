/*
 * CLANNAD character nests (角色小窝), drawn over the CLANNAD home: the characters' nests to pick from,
 * and a nest with its supporters row (a supporter's avatar opens the user card) and its message board,
 * paged through loadMessages, where a visitor leaves a message or likes one. A character-message jump
 * from a notification opens that character's nest.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

private val ccBg = Color(0xFFFFF7F2)

@Composable
fun ClNestScreen(onBack: () -> Unit, initialSlug: String = "") {
    // The context is captured once here and handed to loadNests, NestPage and the network helpers,
    // which use it both for ApiClient requests and for the network error toast.
    val context = LocalContext.current
    val nests = remember { mutableStateOf<List<CcNest>>(emptyList()) }
    // The slug of the nest shown on top. The initial value comes from initialSlug only on first
    // composition, because remember ignores later changes of the parameter; an empty string means
    // no nest is open.
    val openSlug = remember { mutableStateOf(initialSlug) }
    // Runs once when the screen enters composition. loadNests turns any failure into an empty
    // list, so on error the page shows only the header row, with no message.
    LaunchedEffect(Unit) { nests.value = loadNests(context) }

    Box(Modifier.fillMaxSize().background(ccBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 40.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = CmInk, modifier = Modifier.bouncyClickable(onClick = onBack).padding(6.dp))
                    Text("🏠 角色小窝", color = CmInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            // One card per nest, in the order the server returned them. Tapping a card sets
            // openSlug, which makes the NestPage block below appear.
            items(nests.value.size) { i ->
                val n = nests.value[i]
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(18.dp)).background(Color.White)
                        .bouncyClickable(0.98f) { openSlug.value = n.slug }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(n.emoji, fontSize = 28.sp)
                    Spacer(Modifier.width(12.dp))
                    Text(n.name, color = CmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    // The message count is the nest list's own field (optInt, so 0 when absent).
                    // It is not refreshed by messages posted inside NestPage.
                    Text("💌 ${n.messages}", color = CmMuted, fontSize = 12.sp)
                }
            }
        }
        // NestPage is placed after the list in the same Box, so it draws on top of it. Clearing
        // openSlug on close removes NestPage from composition and drops all its remembered state,
        // so reopening a nest fetches everything again.
        if (openSlug.value.isNotEmpty()) NestPage(openSlug.value) {
            openSlug.value = ""
        }
    }
}

// 一个角色的小窝：应援团头像一排（点开用户名片）与留言板
@Composable
private fun NestPage(slug: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as an empty JSONObject, so the optString calls in the title and input hint yield
    // empty text until the nest response arrives.
    val nest = remember { mutableStateOf(JSONObject()) }
    val supporters = remember { mutableStateOf<List<CcSupporter>>(emptyList()) }
    val cardUser = remember { mutableStateOf<CcSupporter?>(null) }
    val messages = remember { mutableStateOf<List<CcMsg>>(emptyList()) }
    val msgLoading = remember { mutableStateOf(false) }
    // Set only from the server's has_more flag in loadMessages, and controls whether the load-more
    // row is shown.
    val msgHasMore = remember { mutableStateOf(false) }
    val msgTotal = remember { mutableIntStateOf(0) }
    // The last page loaded successfully. It stays at 1 until loadMessages succeeds with a higher
    // page.
    val msgPage = remember { mutableIntStateOf(1) }
    val input = remember { mutableStateOf("") }
    // Keyed on slug, so the nest fetch and then the first message page run in sequence once per
    // opened nest. A failed or unsuccessful nest fetch is swallowed silently, and the message
    // board still loads.
    LaunchedEffect(slug) {
        try {
            val json = JSONObject(ApiClient.post(context, mapOf("action" to "cl_char_nest", "char_id" to slug)))
            if (json.optBoolean("success")) {
                // nest is assigned before the supporters array is read. If "supporters" is
                // missing, getJSONArray throws into the empty catch, and the title shows the name
                // while the supporters row stays empty.
                nest.value = json.getJSONObject("data")
                val arr = nest.value.getJSONArray("supporters")
                supporters.value = (0 until arr.length()).map { i ->
                    arr.getJSONObject(i).let { CcSupporter(it.optInt("id"), it.optString("nickname"), it.optString("avatar")) }
                }
            }
        } catch (_: Exception) {
        }
        // Page 1 with refresh = true replaces any earlier list, so the board always starts from
        // the newest page for this slug.
        loadMessages(context, slug, msgLoading, msgHasMore, messages, msgTotal, msgPage, page = 1, refresh = true)
    }

    Box(Modifier.fillMaxSize().background(ccBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = CmInk, modifier = Modifier.bouncyClickable(onClick = onClose).padding(6.dp))
                    Text("${nest.value.optString("emoji")} ${nest.value.optString("name")}的小窝", color = CmInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            item { Text("💝 应援团 ${supporters.value.size}", color = CmInk, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each avatar item is built from the whole supporters state plus cardUser, the
                    // state that the dialog at the bottom of the page watches.
                    items(supporters.value.size) { i -> with(SupporterItemContent(supporters, cardUser)) { invoke(i) } }
                }
            }
            item { Text("💌 留言板 · ${msgTotal.intValue}", color = CmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 12.dp)) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The hint repeats the nest name from the server, and is just "给留句话" before
                    // the nest data arrives.
                    Box(Modifier.weight(1f)) { CustomInputField("给${nest.value.optString("name")}留句话", input.value, { input.value = it }) }
                    Text("留言", color = CmPink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable {
                        // The text is read and the field is cleared before launching, so the
                        // coroutine sends the captured text even if the user types again. Blank or
                        // whitespace-only input sends nothing.
                        val text = input.value
                        if (text.isNotBlank()) {
                            input.value = ""
                            scope.launch { sendCharMessage(context, slug, text, msgLoading, msgHasMore, messages, msgTotal, msgPage) }
                        }
                    }.padding(12.dp))
                }
            }
            // The empty hint is hidden while a load is in flight, so it does not sit above
            // messages that are still arriving.
            if (messages.value.isEmpty() && !msgLoading.value) item { Text("还没有留言", color = CmMuted, fontSize = 12.sp) }
            items(messages.value.size) { i ->
                val m = messages.value[i]
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${m.name} · ${m.time}", color = CmMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))
                        Row(Modifier.bouncyClickable {
                            // The tapped message is flipped locally before the request. For
                            // example, liked = true with likes = 5 becomes liked = false with
                            // likes = 4, and an unliked 5 becomes liked with 6. likeCharMessage
                            // receives m, the message as it was before the tap.
                            messages.value = messages.value.toMutableList().also { it[i] = m.copy(liked = !m.liked, likes = m.likes + if (m.liked) -1 else 1) }
                            scope.launch { likeCharMessage(context, m) }
                        }, verticalAlignment = Alignment.CenterVertically) {
                            Icon(if (m.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, "点赞", tint = if (m.liked) CmPink else CmMuted, modifier = Modifier.size(14.dp))
                            Text(" ${m.likes}", color = CmMuted, fontSize = 11.sp)
                        }
                    }
                    Text(m.text, color = CmInk, fontSize = 13.sp)
                }
            }
            if (msgHasMore.value) item {
                Text("加载更多", color = CmPink, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().bouncyClickable {
                    // Asks for msgPage + 1 and appends. msgPage only advances when a page
                    // succeeds, so after a failed attempt the next tap requests the same page
                    // number again.
                    scope.launch { loadMessages(context, slug, msgLoading, msgHasMore, messages, msgTotal, msgPage, page = msgPage.intValue + 1, refresh = false) }
                }.padding(16.dp))
            }
        }
        // A supporter's avatar is passed on only when it starts with "http", otherwise as null.
        // Both callbacks close the card by clearing cardUser.
        cardUser.value?.let { u ->
            UserProfileCardDialog(u.id, u.name, u.avatarUrl.takeIf { it.startsWith("http") }, { cardUser.value = null }, { cardUser.value = null })
        }
    }
}

// 读角色小窝列表
private suspend fun loadNests(context: Context): List<CcNest> = try {
    // No success check here. A missing data or nests key throws, and the catch below turns that
    // into an empty list without any toast.
    val arr = JSONObject(ApiClient.post(context, mapOf("action" to "cl_char_nests"))).getJSONObject("data").getJSONArray("nests")
    (0 until arr.length()).map { i -> arr.getJSONObject(i).let { CcNest(it.optString("slug"), it.optString("name"), it.optString("emoji"), it.optInt("messages")) } }
} catch (_: Exception) {
    emptyList()
}

// 加载角色小窝留言板的第 page 页；refresh 时替换列表，否则接在后面
suspend fun loadMessages(
    context: Context, charId: String, loading: MutableState<Boolean>, hasMore: MutableState<Boolean>, messages: MutableState<List<CcMsg>>,
    total: MutableIntState, pageState: MutableIntState, page: Int, refresh: Boolean,
) {
    // Raised for the whole request and lowered in finally, so the empty-board hint in NestPage
    // stays hidden even when the call throws.
    loading.value = true
    try {
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "cl_char_messages", "char_id" to charId, "page" to page.toString())))
        if (json.optBoolean("success")) {
            val data = json.getJSONObject("data")
            val arr = data.getJSONArray("messages")
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Only id uses getInt. A message without an id throws, which drops the entire page
                // and shows the network toast. A missing nickname becomes "旅人", and other fields
                // default to empty, 0 or false.
                CcMsg(o.getInt("id"), o.optString("nickname", "旅人"), o.optString("avatar"), o.optString("time"), o.optString("content"), o.optInt("likes"), o.optBoolean("is_liked"))
            }
            // With refresh false the page is appended. For example, 20 messages already shown plus
            // a page of 20 gives 40. Duplicates are not filtered if the server's pages overlap.
            messages.value = if (refresh) list else messages.value + list
            pageState.intValue = page
            // When has_more is absent the default is false, which hides the load-more row.
            hasMore.value = data.optBoolean("has_more", false)
            // When the server omits total, the count falls back to the size of the merged list,
            // e.g. 40 in the example above, not the size of the page just read.
            total.intValue = data.optInt("total", messages.value.size)
        }
    } catch (e: Exception) {
        // Reached for a network error or any parse error. A response with success false changes
        // nothing and shows no toast.
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        loading.value = false
    }
}
