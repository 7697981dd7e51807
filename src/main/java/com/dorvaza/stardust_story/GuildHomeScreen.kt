/*
 * The club home (社团主页), opened from my clubs in the "me" tab or from a joined club in the club
 * square. It loads guild_detail_data and shows the club's icon, name, members and energy, with
 * four tabs: shares (publish one with an optional image through publishGuildShare; a tap opens its
 * comments in GuildShareDetailSheetContent), documents (the announcements), welfare (the daily
 * sign-in dialog GuildSignContent and the fragment count) and members. The top bar opens the club
 * chat (GuildChatScreen) and, for the owner and admins, the management screen (GuildManageScreen);
 * a dissolved club closes the home.
 */
package com.dorvaza.stardust_story

import android.net.Uri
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds one JSON snapshot from ApiClient.getGuildDetail in detail and draws the header, the tab
 * lists and the welfare counts straight from it, so each refresh() swaps the whole snapshot and
 * the screen recomposes from the new data. Boolean and nullable states choose the overlays: the
 * sign-in dialog, the publish dialog, the share sheet, the chat screen and the manage screen.
 * These are emitted after the main column, so they are drawn on top of it. refresh() runs on entry
 * and each time the sign dialog closes, and it is also called from the publish callback, on sheet
 * dismissal and through the manage screen's onRefreshHome; the manage screen's dissolve callback
 * also ends in onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuildHomeScreen(guildId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // guild_detail_data 的 data：guild、my_role、has_signed、fragments、announcements、shares、members
    val detail = remember { mutableStateOf(JSONObject()) }
    // Holds the selected tab's label, compared by string equality with the labels in the tab row;
    // any value other than the first three falls through to the members branch.
    val tab = remember { mutableStateOf("分享") }
    // Kept apart from detail so it can be handed to GuildSignContent as a MutableState; each
    // successful refresh overwrites it with the server's has_signed.
    val hasSigned = remember { mutableStateOf(false) }
    val showSignDialog = remember { mutableStateOf(false) }
    val showPublish = remember { mutableStateOf(false) }
    // A non-null value shows the share bottom sheet for that share object; setting it back to null
    // removes the sheet.
    val openShare = remember { mutableStateOf<JSONObject?>(null) }
    val showChat = remember { mutableStateOf(false) }
    val showManage = remember { mutableStateOf(false) }

    // Launches on the composition's scope. On success it replaces the whole snapshot; if success
    // is false it shows the server message and keeps the old snapshot. Any exception, including
    // unparsable text or a missing data object (getJSONObject throws), shows 网络异常.
    fun refresh() {
        scope.launch {
            try {
                val json = JSONObject(ApiClient.getGuildDetail(context, guildId))
                if (json.optBoolean("success")) {
                    detail.value = json.getJSONObject("data")
                    hasSigned.value = detail.value.optBoolean("has_signed")
                } else Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 打开时和签到弹窗关上后（关闭按钮或点弹窗外）刷新碎片与能量
    LaunchedEffect(showSignDialog.value) { if (!showSignDialog.value) refresh() }
    BackHandler(enabled = true) { onBack() }

    // Falls back to an empty object, so before the first load or without a guild key the header
    // reads empty strings and zeros from the opt* getters.
    val guild = detail.value.optJSONObject("guild") ?: JSONObject()
    // Stays "" until a load succeeds, so the 管理 button is hidden until the data reports owner or
    // admin.
    val myRole = detail.value.optString("my_role")
    // A missing key gives a null array, so the range is 0 until 0 and the result is empty; the !!
    // is reached only when the array exists. With 3 elements, indices 0..2 map to their objects.
    fun list(key: String): List<JSONObject> = detail.value.optJSONArray(key).let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }

    Column(Modifier.fillMaxSize().background(bgColor).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The on-screen arrow and the system back press both call the same onBack.
            Box(Modifier.size(36.dp).clip(CircleShape).background(Color.White).bouncyClickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), ink)
            }
            Spacer(Modifier.width(12.dp))
            // Uses the image field first and falls back to icon_symbol when icon is missing or
            // empty, since optString returns "" in both cases.
            SmartAvatar(guild.optString("icon").ifEmpty { guild.optString("icon_symbol") }, Modifier.size(42.dp).clip(RoundedCornerShape(14.dp)), fontSize = 20)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(guild.optString("name"), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // optInt yields 0 for a missing count or energy, e.g. "0 人 · 能量 0" before loading.
                Text("${guild.optInt("members_count")} 人 · 能量 ${guild.optInt("energy")}", color = muted, fontSize = 11.sp)
            }
            Text("聊天", color = violet, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(CircleShape).background(Color.White).clickable { showChat.value = true }.padding(horizontal = 12.dp, vertical = 6.dp))
            if (myRole == "owner" || myRole == "admin") {
                Spacer(Modifier.width(8.dp))
                Text("管理", color = violet, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(CircleShape).background(Color.White).clickable { showManage.value = true }.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        Text(guild.optString("description"), color = ink2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 20.dp))

        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These labels serve both as the visible text and as the values stored in tab.
            for (t in listOf("分享", "文档", "福利", "成员")) {
                Text(t, color = if (tab.value == t) Color.White else ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(CircleShape).background(if (tab.value == t) purple else Color.White)
                        .clickable { tab.value = t }.padding(horizontal = 16.dp, vertical = 6.dp))
            }
        }

        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (tab.value) {
                "分享" -> {
                    item { BouncyGradientButton("发布分享", { showPublish.value = true }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) }
                    val shares = list("shares")
                    // The placeholder is added below the publish button, so the button is always
                    // the first item.
                    if (shares.isEmpty()) item { Text("还没有人分享哦~", color = muted, fontSize = 13.sp, modifier = Modifier.padding(20.dp)) }
                    // Items are keyed by position only, so the rows follow the order of the shares
                    // array in the current snapshot.
                    items(shares.size) { i ->
                        val s = shares[i]
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White)
                            .clickable { openShare.value = s }.padding(14.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                SmartAvatar(s.optString("avatar"), Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)), fontSize = 14)
                                Spacer(Modifier.width(8.dp))
                                Text(s.optString("nickname"), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                Text(s.optString("time"), color = muted, fontSize = 10.sp)
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(s.optString("content"), color = ink, fontSize = 13.sp)
                            // Shown only for a non-empty string; a missing image key also gives ""
                            // and is skipped.
                            if (s.optString("image").isNotEmpty()) {
                                AsyncImage(model = s.optString("image"), contentDescription = "分享图片", contentScale = ContentScale.FillWidth,
                                    modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp).padding(top = 6.dp).clip(RoundedCornerShape(10.dp)))
                            }
                            // The count comes from the snapshot, so it changes only after a
                            // refresh, such as the one run when the share sheet is dismissed.
                            Text("💬 ${s.optInt("comment_count")}", color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                }
                "文档" -> {
                    val anns = list("announcements")
                    if (anns.isEmpty()) item { Text("暂无公告", color = muted, fontSize = 13.sp, modifier = Modifier.padding(20.dp)) }
                    items(anns.size) { i ->
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(14.dp)) {
                            Text("📢 社团公告", color = purple, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(anns[i].optString("content"), color = ink, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
                            Text(anns[i].optString("time"), color = muted, fontSize = 10.sp)
                        }
                    }
                }
                "福利" -> item {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // fragments is read from the top level of the payload, while energy is
                        // read from the guild object.
                        Text("我的签到碎片：${detail.value.optInt("fragments")}", color = ink, fontSize = 13.sp)
                        Text("社团能量：${guild.optInt("energy")}", color = ink, fontSize = 13.sp)
                        // The dialog opens whether or not the user has signed; only the label
                        // reflects hasSigned.
                        BouncyGradientButton(if (hasSigned.value) "今日已签到" else "每日签到", { showSignDialog.value = true }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp))
                    }
                }
                else -> {
                    val members = list("members")
                    items(members.size) { i ->
                        val m = members[i]
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SmartAvatar(m.optString("avatar"), Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)), fontSize = 16)
                            Spacer(Modifier.width(10.dp))
                            Text(m.optString("nickname"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Any role other than owner or admin, including a missing one, shows
                            // 成员.
                            Text(when (m.optString("role")) { "owner" -> "社长"; "admin" -> "管理员"; else -> "成员" }, color = muted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }

    // Dismissal only clears the flag; the LaunchedEffect keyed on that flag then sees false and
    // reloads the fragments and energy.
    if (showSignDialog.value) Dialog(onDismissRequest = { showSignDialog.value = false }) {
        // GuildSignContent(...) returns a composable function that is invoked at once with (); it
        // receives hasSigned and the dialog flag.
        GuildSignContent(scope, context, guildId, hasSigned, showSignDialog)()
    }

    // 发布分享弹窗的文字、图片与发布中标记
    val content = remember { mutableStateOf("") }
    val selectedImage = remember { mutableStateOf<Uri?>(null) }
    val isPublishing = remember { mutableStateOf(false) }
    // Cancelling the picker delivers a null uri, which leaves any earlier selection in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) selectedImage.value = uri }
    // Turning off the platform width lets the card span the screen minus its 24dp outer padding.
    if (showPublish.value) Dialog(onDismissRequest = { showPublish.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxWidth().padding(24.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("发布分享", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            CustomInputField("分享点什么吧...", content.value, { content.value = it })
            Text(if (selectedImage.value == null) "🖼️ 添加图片" else "🖼️ 已选择图片", color = violet, fontSize = 13.sp,
                modifier = Modifier.clickable { picker.launch("image/*") })
            // The flag is set before the coroutine starts, and the button stays disabled while it
            // is true; this screen never sets it back to false, and publishGuildShare receives the
            // state.
            BouncyGradientButton(if (isPublishing.value) "发布中..." else "发布", {
                isPublishing.value = true
                // The lambda passed to publishGuildShare closes the dialog, clears the text and
                // the image, and reloads the snapshot.
                scope.launch { publishGuildShare(guildId, context, { showPublish.value = false; content.value = ""; selectedImage.value = null; refresh() }, selectedImage, content, isPublishing) }
            }, Modifier.fillMaxWidth(), enabled = !isPublishing.value, shape = RoundedCornerShape(14.dp))
        }
    }

    openShare.value?.let { s ->
        key(s.optInt("id")) {
            // The call returns a function over the sheet's ColumnScope, which is invoked inside
            // ModalBottomSheet with this.
            val sheetContent = GuildShareDetailSheetContent(scope, context, s.optInt("id"), s.optString("avatar"), s.optString("nickname"),
                s.optString("time"), s.optString("content"), s.optString("image"),
                remember { mutableStateOf(true) }, remember { mutableStateOf(false) }, remember { mutableStateOf(1) },
                remember { mutableIntStateOf(0) }, remember { mutableStateOf(emptyList()) }, remember { mutableStateOf(null) },
                remember { mutableStateOf(null) }, remember { mutableStateOf(false) }, remember { mutableStateOf("") },
                remember { mutableStateOf(false) })
            // Closing the sheet clears openShare and reloads, so counts such as comment_count
            // catch up with changes made in the sheet.
            ModalBottomSheet(onDismissRequest = { openShare.value = null; refresh() },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) { sheetContent(this) }
        }
    }

    // my_avatar is read from the detail payload; the trailing lambda closes the chat and returns
    // to the home.
    if (showChat.value) GuildChatScreen(guildId, guild.optString("name"), detail.value.optString("my_avatar")) { showChat.value = false }

    // The back callback only closes management, onRefreshHome reloads this home, and onDissolved
    // closes management and then leaves the home through onBack.
    if (showManage.value) GuildManageScreen(guildId, { showManage.value = false }, { refresh() }) { showManage.value = false; onBack() }
}
