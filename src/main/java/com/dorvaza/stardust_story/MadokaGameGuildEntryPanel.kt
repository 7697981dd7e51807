/*
 * The guild entry for a player in no guild, opened from the guild NPC: create a guild with a name
 * and a tagline (madokaGameCreateGuildSubmit; on success the guild panel opens), or browse the
 * guilds (get_guild_list) and apply to one with a message (applyJoinGuild).
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * onJoined is handed only to the create path. Applying runs applyJoinGuild with a callback that
 * just closes the application form, so the guild panel is not opened on that path.
 */
@Composable
internal fun MadokaGameGuildEntryPanel(onJoined: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on "list", which is also the else branch below, so any key other than "create" shows
    // the list.
    val tab = remember { mutableStateOf("list") }
    val name = remember { mutableStateOf("") }
    val tagline = remember { mutableStateOf("") }
    // The button only checks and sets this flag. Clearing it is left to
    // madokaGameCreateGuildSubmit, which receives the state itself.
    val isSubmitting = remember { mutableStateOf(false) }
    // Stays empty when loading fails or returns no array, which shows the "还没有公会" placeholder.
    val guilds = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Null means no application form is open. Holding a single id means at most one guild's form
    // shows at a time.
    val selectedGuildId = remember { mutableStateOf<Int?>(null) }
    val applyMsg = remember { mutableStateOf("") }
    // Keyed on Unit, so the list loads once per time the panel enters composition. Switching tabs
    // or applying does not reload it.
    LaunchedEffect(Unit) { loadGuildList(context, guilds) }

    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(16.dp).background(Color(0xF02A1240), RoundedCornerShape(16.dp)).clickable(enabled = false) {}.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🏰 公会", color = GameGold, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("关闭", color = Color.White, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClose))
            }
            Row(Modifier.padding(vertical = 8.dp)) {
                GuildTab("加入公会", tab.value == "list") { tab.value = "list" }
                GuildTab("创建公会", tab.value == "create") { tab.value = "create" }
            }
            if (tab.value == "create") {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("公会名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(tagline.value, { tagline.value = it }, label = { Text("公会宣言") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                GuildButton(if (isSubmitting.value) "创建中..." else "创建（💰100）") {
                    // Guards against a second tap starting another create while the first is still
                    // running.
                    if (isSubmitting.value) return@GuildButton
                    isSubmitting.value = true
                    // name and tagline are passed as states, not strings, so the submit reads the
                    // text current when it runs. No validation happens here.
                    scope.launch { madokaGameCreateGuildSubmit(context, onJoined, name, tagline, isSubmitting) }
                }
            } else {
                Column(Modifier.fillMaxWidth().height(360.dp).verticalScroll(rememberScrollState())) {
                    if (guilds.value.isEmpty()) Text("还没有公会，去创建一个吧", color = Color(0x99FFFFFF), fontSize = 13.sp)
                    guilds.value.forEach { g ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${g.optString("icon")} ${g.optString("name")}  Lv.${g.optInt("level", 1)}", color = Color.White, fontSize = 14.sp)
                                Text("${g.optString("tagline")} · ${g.optInt("member_count")} 人", color = Color(0x99FFFFFF), fontSize = 12.sp)
                            }
                            // Opening a guild's form clears the message, and tapping 申请 on another
                            // guild moves the single form there.
                            GuildButton("申请") { selectedGuildId.value = g.optInt("id"); applyMsg.value = "" }
                        }
                        // Compares with optInt("id"). A guild without an id reads as 0, so every
                        // such guild matches together.
                        if (selectedGuildId.value == g.optInt("id")) {
                            OutlinedTextField(applyMsg.value, { applyMsg.value = it }, label = { Text("申请留言") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            // The lambda clears the selection and is handed to applyJoinGuild. The
                            // typed message stays until 申请 is tapped again.
                            GuildButton("发送申请") { scope.launch { applyJoinGuild(context, { selectedGuildId.value = null }, selectedGuildId, applyMsg) } }
                        }
                    }
                }
            }
        }
    }
}

// 公会列表
private suspend fun loadGuildList(context: Context, guilds: MutableState<List<JSONObject>>) {
    try {
        // Any failure, from the request or from parsing, falls into the empty catch and leaves the
        // list as it was.
        val json = JSONObject(MadokaGameApiClient.requestGameApi(context, "get_guild_list", false))
        // A reply without a "guilds" array returns early with no change.
        val arr = json.optJSONArray("guilds") ?: return
        // Replaces the whole list in one assignment. getJSONObject throws on a non-object element,
        // so one bad entry leaves the previous list in place.
        guilds.value = (0 until arr.length()).map { arr.getJSONObject(it) }
    } catch (_: Exception) { }
}

/**
 * Also used for the tabs of the member guild panel. The selected tab gets the pink background.
 */
@Composable
internal fun GuildTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, color = if (selected) Color.White else Color(0x99FFFFFF), fontSize = 13.sp,
        modifier = Modifier.padding(end = 6.dp).background(if (selected) GamePink else Color(0x22FFFFFF), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(12.dp, 5.dp)
    )
}

/**
 * When disabled, the button is drawn grey and its clickable is turned off, so onClick cannot fire.
 * The guild panel uses it for 已领取.
 */
@Composable
internal fun GuildButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        label, color = if (enabled) Color.White else Color(0x66FFFFFF), fontSize = 12.sp,
        modifier = Modifier.padding(2.dp).background(if (enabled) GamePink else Color(0x33FFFFFF), RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick).padding(10.dp, 5.dp)
    )
}
