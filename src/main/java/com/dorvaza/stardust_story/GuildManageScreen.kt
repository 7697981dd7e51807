/*
 * The club management screen for the owner and admins: loads get_guild_manage_data and shows the
 * join applications (ManageAppsItem, approve or reject), the members (ManageMembersItem, whose menu
 * sets or removes admins, transfers the presidency or kicks), the club's name, description and icon
 * (ManageSettingsSaveAction, uploadGuildIconFromUri), the announcement editor
 * (publishGuildAnnouncement) and, for the owner, dissolving the club behind a confirmation
 * (dissolveGuildAndRefresh), after which onDissolved leaves the club.
 */
package com.dorvaza.stardust_story

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps the payload from ApiClient.getGuildManageData in data and copies the guild's name,
 * description and icon into separate editable states, so typing changes only those copies until
 * the next refresh overwrites them. The application rows, the member rows, the settings save and
 * the announcement publish are all handed refreshAll. refreshAll starts a reload of this screen
 * and then calls the home's onRefreshHome, so both screens pick up the change. The icon upload
 * writes into the icon state directly and refreshes only the home. Dissolving sits behind an
 * AlertDialog and passes onDissolved to dissolveGuildAndRefresh.
 */
@Composable
fun GuildManageScreen(guildId: Int, onBack: () -> Unit, onRefreshHome: () -> Unit, onDissolved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // get_guild_manage_data 的 data：guild、my_role、applications、members
    val data = remember { mutableStateOf(JSONObject()) }
    // Edit copies seeded by refresh; every successful reload replaces unsaved edits in these
    // fields with the server values.
    val name = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val icon = remember { mutableStateOf("") }
    // refresh never fills this field; it is read and changed only by the editor and by
    // publishGuildAnnouncement, which receives the state.
    val announcement = remember { mutableStateOf("") }
    val showDissolve = remember { mutableStateOf(false) }

    // data is replaced before the guild object is read, so a payload without guild keeps the new
    // data, but getJSONObject throws and the user sees 网络异常 while the fields keep their old text.
    fun refresh() {
        scope.launch {
            try {
                val json = JSONObject(ApiClient.getGuildManageData(context, guildId))
                if (json.optBoolean("success")) {
                    data.value = json.getJSONObject("data")
                    val g = data.value.getJSONObject("guild")
                    name.value = g.optString("name")
                    desc.value = g.optString("description")
                    icon.value = g.optString("icon").ifEmpty { g.optString("icon_symbol") }
                } else Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // refresh only launches a coroutine, so onRefreshHome is called without waiting for this
    // screen's reload, and the two requests run side by side.
    val refreshAll = { refresh(); onRefreshHome() }

    // A cancelled pick gives a null uri and does nothing. onRefreshHome runs only if the upload
    // call returns without throwing; any exception shows 上传失败.
    val iconPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try { uploadGuildIconFromUri(context, uri, guildId, icon); onRefreshHome() } catch (e: Exception) {
                Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Keyed on Unit, so it loads once on entry; later reloads come from refreshAll.
    LaunchedEffect(Unit) { refresh() }
    // Back closes only this screen through onBack, leaving the home in place.
    BackHandler(enabled = true) { onBack() }

    // Stays "" until the first successful load, so the owner-only dissolve entry is hidden until
    // then.
    val myRole = data.value.optString("my_role")
    fun list(key: String): List<JSONObject> = data.value.optJSONArray(key).let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }
    val apps = list("applications")
    val members = list("members")

    Column(Modifier.fillMaxSize().background(bgColor).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).clip(CircleShape).background(Color.White).bouncyClickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), ink)
            }
            Spacer(Modifier.width(12.dp))
            Text("社团管理", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { SectionTitle("入社申请") }
            if (apps.isEmpty()) item { Text("暂无申请", color = muted, fontSize = 12.sp) }
            // Each row receives the full applications list together with its index.
            items(apps.size) { i -> ManageAppsItem(apps, scope, context, guildId, refreshAll, i) }

            item { SectionTitle("成员管理") }
            // ManageMembersItem(...) is built anew for each row, and its invoke is called with
            // that row's index.
            items(members.size) { i -> with(ManageMembersItem(members, myRole, scope, context, guildId, refreshAll)) { invoke(i) } }

            item { SectionTitle("社团资料") }
            item {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shows the icon state, which holds either the image field, the
                        // icon_symbol fallback or whatever the upload wrote into it.
                        SmartAvatar(icon.value, Modifier.size(48.dp).clip(RoundedCornerShape(16.dp)), fontSize = 22)
                        Spacer(Modifier.width(12.dp))
                        Text("更换图标", color = violet, fontSize = 13.sp, modifier = Modifier.clickable { iconPicker.launch("image/*") })
                    }
                    CustomInputField("社团名称", name.value, { name.value = it })
                    CustomInputField("社团简介", desc.value, { desc.value = it })
                    // ManageSettingsSaveAction(...) returns a function that is called at once
                    // inside the coroutine; it gets the edited name and desc states, not the
                    // values in the snapshot.
                    BouncyGradientButton("保存资料", { scope.launch { ManageSettingsSaveAction(context, guildId, refreshAll, name, desc)() } },
                        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp))
                }
            }

            item { SectionTitle("发布公告") }
            item {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    CustomInputField("公告内容", announcement.value, { announcement.value = it })
                    // The announcement state is handed over as a whole, so
                    // publishGuildAnnouncement can read it and change it.
                    BouncyGradientButton("发布公告", { scope.launch { publishGuildAnnouncement(context, guildId, refreshAll, announcement) } },
                        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp))
                }
            }

            // The dissolve entry is shown only when the payload's role is owner; admins see every
            // other section.
            if (myRole == "owner") item {
                Text("解散社团", color = Color(0xFFE26B6B), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                        .clickable { showDissolve.value = true }.padding(14.dp))
            }
        }
    }

    // Confirming closes the dialog before the coroutine starts, so a second tap cannot reach the
    // confirm button; onDissolved is handed to dissolveGuildAndRefresh rather than called here.
    if (showDissolve.value) AlertDialog(
        onDismissRequest = { showDissolve.value = false },
        title = { Text("解散社团", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = ink) },
        text = { Text("解散后社团的成员、分享与聊天记录都将消失，确定要解散吗？", fontSize = 13.sp, color = ink2) },
        confirmButton = {
            TextButton({ showDissolve.value = false; scope.launch { dissolveGuildAndRefresh(context, guildId, onDissolved) } }) {
                Text("确认解散", color = Color(0xFFE26B6B))
            }
        },
        dismissButton = { TextButton({ showDissolve.value = false }) { Text("取消", color = muted) } },
        containerColor = Color.White,
        shape = RoundedCornerShape(24.dp)
    )
}
