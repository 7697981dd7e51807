/*
 * CLANNAD theatre rooms (小镇剧场), drawn over the CLANNAD home: the room list (status, start time,
 * roles and the role I booked, loaded by loadRooms), a form that creates a room, a sheet that books a
 * role, and the stage of a room: its seats, the dialogue, the audience messages with a box to send
 * one, whose turn it is with the countdown and a skip on my own turn, the players (a tap opens their
 * card), and leaving the room. loadStage reloads the stage, again each time the countdown runs out.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val ycBg = Color(0xFFFDF5FA)
/**
 * The order sets the chip order in the create form, and the first entry is the form's default
 * type.
 */
private val ycTypes = listOf("日常", "校园", "奇幻", "悬疑")

@Composable
fun ClTheatreScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val rooms = remember { mutableStateOf<List<YcRoom>>(emptyList()) }
    val roomsLoading = remember { mutableStateOf(false) }
    val showCreate = remember { mutableStateOf(false) }
    val joinRoom = remember { mutableStateOf<YcRoom?>(null) }
    // An index into the booking room's roles. -1 means nothing is picked, and the confirm button
    // does nothing until a free role is tapped.
    val pickingRole = remember { mutableIntStateOf(-1) }
    // When non-null, the stage for this room is drawn over the list. myRole holds the role name
    // the stage shows for the player.
    val currentRoom = remember { mutableStateOf<YcRoom?>(null) }
    val myRole = remember { mutableStateOf("") }
    // Fetches the room list once when the screen enters composition.
    LaunchedEffect(Unit) { loadRooms(context, roomsLoading, rooms) }

    Box(Modifier.fillMaxSize().background(ycBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 40.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = CmInk, modifier = Modifier.bouncyClickable(onClick = onBack).padding(6.dp))
                    Text("🎪 小镇剧场", color = CmInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    Text("＋ 开房间", color = CmPink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable { showCreate.value = true }.padding(6.dp))
                }
            }
            if (rooms.value.isEmpty() && !roomsLoading.value) item {
                Text("还没有剧场房间，开一间吧", color = CmMuted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center)
            }
            items(rooms.value.size) { i ->
                val room = rooms.value[i]
                // Looks up the role whose id equals myRoleId. If none matches, for example when
                // the room is not joined, the name is empty.
                val roleName = room.roles.find { it.id == room.myRoleId }?.name ?: ""
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only "pre" and "playing" have their own label. Any other status,
                        // including an empty one, shows as ended.
                        Text(when (room.status) { "pre" -> "⏳ 即将开演"; "playing" -> "🎭 演出中"; else -> "🌙 已落幕" }, color = CmPink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text("🕖 ${room.start}", color = CmMuted, fontSize = 11.sp)
                    }
                    Text(room.name, color = CmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 6.dp))
                    // Counts the players list sent with the room against max_players, e.g. "2/4
                    // 人".
                    Text("${room.type} · 房主 ${room.creator} · ${room.players.size}/${room.max} 人", color = CmMuted, fontSize = 11.sp)
                    Text(room.desc, color = CmInk, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    room.roles.forEach { r ->
                        Text("${if (r.taken) "🎭" else "🪑"} ${r.name} · ${r.identity}", color = if (r.taken) CmMuted else CmInk, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                    }
                    if (room.joined) Text("我的角色：$roleName", color = CmPink, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // myRole is set before currentRoom, so the stage opens already showing the
                        // booked role. Rooms that are not joined get a booking button only while
                        // "pre" and a watch button only while "playing". An ended room that the
                        // user has not joined shows no button.
                        if (room.joined) RoomButton("进入舞台") { myRole.value = roleName; SetCurrentRoomAction(room, currentRoom)() }
                        else {
                            if (room.status == "pre") RoomButton("预约角色", JoinRoomAndResetRole(room, joinRoom, pickingRole))
                            if (room.status == "playing") RoomButton("去围观", WatchRoomAction(room, currentRoom))
                        }
                    }
                }
            }
        }

        // The form only reports its fields. The launched createRoomRequest receives showCreate and
        // the list states, and the sheet stays open until showCreate turns false.
        if (showCreate.value) CreateRoomSheet(showCreate) { name, type, desc, max, date, time, roles ->
            scope.launch { createRoomRequest(context, name, type, desc, max, date, time, roles, showCreate, roomsLoading, rooms) }
        }
        joinRoom.value?.let { room ->
            Sheet(onDismiss = { joinRoom.value = null }) {
                Text("🎭 预约《${room.name}》的角色", color = CmInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // A row is highlighted by its index matching pickingRole. Taps on taken roles are
                // ignored, so this sheet never selects a taken role.
                room.roles.forEachIndexed { i, r ->
                    Text("${r.name} · ${r.identity}${if (r.taken) "（已被预约）" else ""}", color = if (pickingRole.intValue == i) Color.White else CmInk, fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (pickingRole.intValue == i) CmPink else Color.White)
                            .bouncyClickable { if (!r.taken) pickingRole.intValue = i }.padding(12.dp))
                }
                RoomButton("确认预约") {
                    // The -1 guard keeps room.roles from being indexed while nothing is picked.
                    // The room is the snapshot captured when the sheet opened.
                    if (pickingRole.intValue >= 0) scope.launch { joinRoomRequest(context, room, room.roles[pickingRole.intValue], joinRoom, roomsLoading, rooms) }
                }
            }
        }
        // The stage is drawn after the list and both sheets, so it covers them. Leaving hands
        // currentRoom and myRole to leaveRoomRequest together with the list states.
        currentRoom.value?.let { room ->
            YcStage(room, myRole.value, onClose = { currentRoom.value = null }) {
                scope.launch { leaveRoomRequest(room.id, context, roomsLoading, rooms, currentRoom, myRole) }
            }
        }
    }
}

@Composable
private fun RoomButton(text: String, onClick: () -> Unit) {
    Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(CmPink).bouncyClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp))
}

// 底部弹层：点外面关闭
@Composable
private fun Sheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Tapping the dimmed area anywhere outside the panel calls onDismiss.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).bouncyClickable(1f, onDismiss), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(ycBg)
                .bouncyClickable(1f) {}.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) { content() }
    }
}

// 开房间的表单：房间名、剧本类型、简介、人数、开演日期与时间、角色（名字：身份，逗号分隔）
@Composable
private fun CreateRoomSheet(showCreate: MutableState<Boolean>, onSubmit: (String, String, String, Int, String, String, String) -> Unit) {
    val name = remember { mutableStateOf("") }
    val type = remember { mutableStateOf(ycTypes[0]) }
    val desc = remember { mutableStateOf("") }
    val max = remember { mutableIntStateOf(4) }
    val date = remember { mutableStateOf("") }
    val time = remember { mutableStateOf("") }
    val roles = remember { mutableStateOf("") }
    Sheet(onDismiss = { showCreate.value = false }) {
        Text("🎪 开一间剧场", color = CmInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        CustomInputField("房间名", name.value, { name.value = it })
        LazyRow { items(ycTypes.size) { i -> CmChip(ycTypes[i], type.value == ycTypes[i]) { type.value = ycTypes[i] } } }
        CustomInputField("剧情简介（可不填）", desc.value, { desc.value = it })
        // Five chips map index i to i + 2 players, giving 2 to 6. For example, the third chip (i =
        // 2) sets 4.
        LazyRow { items(5) { i -> CmChip("${i + 2}人", max.intValue == i + 2) { max.intValue = i + 2 } } }
        // Date and time are free text. The sheet does not check them against the formats shown in
        // the hints.
        CustomInputField("开演日期，如 12-24", date.value, { date.value = it })
        CustomInputField("开演时间，如 19:30", time.value, { time.value = it })
        // Roles are kept as one raw string in the form "名字：身份, ...", and the sheet does not split
        // it.
        CustomInputField("角色：名字：身份，用逗号分隔", roles.value, { roles.value = it })
        // Submits the current values as they are. An empty name or empty roles are not blocked
        // here.
        RoomButton("创建房间") { onSubmit(name.value, type.value, desc.value, max.intValue, date.value, time.value, roles.value) }
    }
}

// 舞台：座位、台词、台下留言、轮到谁和倒计时；轮到自己时可以跳过
@Composable
private fun YcStage(room: YcRoom, myRole: String, onClose: () -> Unit, onLeave: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val seats = remember { mutableStateOf<List<YcSeat>>(emptyList()) }
    val canSpeak = remember { mutableStateOf(false) }
    val lines = remember { mutableStateOf<List<YcDialog>>(emptyList()) }
    val audience = remember { mutableStateOf<List<YcAud>>(emptyList()) }
    val turnRoleId = remember { mutableIntStateOf(0) }
    val turnRemain = remember { mutableIntStateOf(0) }
    val turnName = remember { mutableStateOf("") }
    val isMyTurn = remember { mutableStateOf(false) }
    val cardUserId = remember { mutableIntStateOf(0) }
    val cardUserNick = remember { mutableStateOf("") }
    val cardUserAvatar = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    // Built once per composition from the three card states. The dialog at the bottom is shown
    // while cardUserId is positive.
    val selectPlayer = SelectPlayerCard(cardUserId, cardUserNick, cardUserAvatar)
    // Loads once, then ticks every second. Each tick counts turnRemain down by one, and only when
    // it is already 0 does it reload. For example, turn_remain 3 shows 3, 2, 1, 0, and the reload
    // comes on the fourth tick. With no active turn (remain 0) this becomes a reload every second.
    // The loop is cancelled when the stage leaves composition or room.id changes.
    LaunchedEffect(room.id) {
        loadStage(context, room, seats, canSpeak, lines, audience, turnRoleId, turnRemain, turnName, isMyTurn)
        while (true) {
            delay(1000)
            // loadStage suspends inside the loop, so each interval is one second plus the request
            // time, and a new countdown from the server replaces the local one.
            if (turnRemain.intValue > 0) turnRemain.intValue-- else loadStage(context, room, seats, canSpeak, lines, audience, turnRoleId, turnRemain, turnName, isMyTurn)
        }
    }

    Box(Modifier.fillMaxSize().background(ycBg)) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = CmInk, modifier = Modifier.bouncyClickable(onClick = onClose).padding(6.dp))
                    Text("🎭 ${room.name}", color = CmInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    Text("🚪 离开房间", color = CmPink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable(onClick = onLeave).padding(6.dp))
                }
            }
            item {
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A turnRoleId of 0 is treated as no one on stage.
                        Text(if (turnRoleId.intValue > 0) "⏳ 轮到 ${turnName.value} · ${turnRemain.intValue} 秒" else "⏳ 还没有人登台", color = CmInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // canSpeak comes from the server, while myRole comes from the list screen.
                        // myRole is empty when the stage was opened by watching.
                        Text(if (canSpeak.value) "🎙 你扮演 $myRole" else "👀 你在台下观看", color = CmMuted, fontSize = 12.sp)
                    }
                    // The skip button exists only while the server reports is_my_turn. The request
                    // object receives every piece of stage state, and invoke runs it inside the
                    // coroutine.
                    if (isMyTurn.value) RoomButton("跳过") {
                        scope.launch { YcStageSkipRequest(context, room, seats, canSpeak, lines, audience, turnRoleId, turnRemain, turnName, isMyTurn).invoke() }
                    }
                }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(seats.value.size) { i ->
                        val s = seats.value[i]
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // A seat without an avatar shows the first character of its role name.
                            // The seat whose roleId equals the current turn gets the pink ring.
                            SmartAvatar(s.avatar.ifEmpty { s.roleName.take(1) }, Modifier.size(44.dp).clip(CircleShape)
                                .border(2.dp, if (s.roleId == turnRoleId.intValue) CmPink else Color.White, CircleShape), fontSize = 16)
                            Text(s.roleName, color = CmInk, fontSize = 11.sp)
                            // The empty-seat label depends only on the seat's taken flag from the
                            // last stage load.
                            if (!s.taken) Text("空位", color = CmMuted, fontSize = 10.sp)
                        }
                    }
                }
            }
            // The players come from the room snapshot in the list. loadStage does not refresh
            // them, so this row can lag behind the seats.
            if (room.players.isNotEmpty()) item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("演员", color = CmMuted, fontSize = 12.sp)
                    room.players.forEach { p ->
                        Text(p.name, color = CmInk, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White)
                            .bouncyClickable { selectPlayer(p) }.padding(horizontal = 10.dp, vertical = 4.dp))
                    }
                }
            }
            item { Text("📜 台词", color = CmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 8.dp)) }
            if (lines.value.isEmpty()) item { Text("幕布还没拉开", color = CmMuted, fontSize = 12.sp) }
            items(lines.value.size) { i ->
                val d = lines.value[i]
                // Lines flagged mine by the server are pink and aligned to the end; all others are
                // aligned to the start.
                Text("${d.who}：${d.text}", color = if (d.mine) CmPink else CmInk, fontSize = 13.sp, textAlign = if (d.mine) TextAlign.End else TextAlign.Start,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(10.dp))
            }
            item { Text("💬 台下", color = CmInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 8.dp)) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { CustomInputField("给台上的人说点什么", input.value, { input.value = it }) }
                    Text("发送", color = CmPink, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable {
                        // As with the nest message box, the text is captured and the field cleared
                        // before sending, and blank input is ignored.
                        val text = input.value
                        if (text.isNotBlank()) {
                            input.value = ""
                            scope.launch { YcStageAudienceSendRequest(context, room, text, seats, canSpeak, lines, audience, turnRoleId, turnRemain, turnName, isMyTurn).invoke() }
                        }
                    }.padding(12.dp))
                }
            }
            items(audience.value.size) { i ->
                val a = audience.value[i]
                Text("${a.name}：${a.content} · ${a.time}", color = CmMuted, fontSize = 12.sp)
            }
        }
        if (cardUserId.intValue > 0) {
            // Only avatars starting with "http" are passed on. Both callbacks close the dialog by
            // resetting the id to 0.
            UserProfileCardDialog(cardUserId.intValue, cardUserNick.value, cardUserAvatar.value.takeIf { it.startsWith("http") }, { cardUserId.intValue = 0 }, { cardUserId.intValue = 0 })
        }
    }
}

// 读剧场房间列表：状态、开演时间、角色与我预约的角色
suspend fun loadRooms(context: Context, roomsLoading: MutableState<Boolean>, rooms: MutableState<List<YcRoom>>) {
    roomsLoading.value = true
    try {
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "cl_room_list")))
        // A response with success false leaves the previous list in place and shows no toast.
        if (json.optBoolean("success")) {
            val arr = json.getJSONObject("data").getJSONArray("rooms")
            rooms.value = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Only the room id uses getInt, so a room without an id fails the whole list.
                // Missing roles or players arrays become empty lists through ycObjects.
                YcRoom(
                    o.getInt("id"), o.optString("name"), o.optString("story_type"), o.optString("creator"), o.optString("status"), o.optString("description"),
                    ycObjects(o.optJSONArray("roles")).map { YcRole(it.optInt("id"), it.optString("name"), it.optString("identity"), it.optBoolean("taken")) },
                    o.optInt("max_players"), o.optString("start_time"), o.optBoolean("joined"), o.optInt("my_role_id"),
                    ycObjects(o.optJSONArray("players")).map { YcPlayer(it.optInt("id"), it.optString("avatar"), it.optString("nickname")) }
                )
            }
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    } finally {
        roomsLoading.value = false
    }
}

// 读正在演出的舞台：座位、台词、台下留言，轮到谁、还剩几秒，以及我能否登台说话
suspend fun loadStage(
    context: Context, room: YcRoom, seats: MutableState<List<YcSeat>>, canSpeak: MutableState<Boolean>, lines: MutableState<List<YcDialog>>,
    audience: MutableState<List<YcAud>>, turnRoleId: MutableIntState, turnRemain: MutableIntState, turnName: MutableState<String>, isMyTurn: MutableState<Boolean>,
) {
    try {
        // room_id is sent as a string. The room's other fields are not sent.
        val json = JSONObject(ApiClient.post(context, mapOf("action" to "cl_stage_state", "room_id" to room.id.toString())))
        // On success false the previous stage state is kept. Errors are caught silently below, so
        // the once-a-second loop raises no toast.
        if (!json.optBoolean("success")) return
        val d = json.getJSONObject("data")
        seats.value = ycObjects(d.optJSONArray("seats")).map { YcSeat(it.optInt("role_id"), it.optString("role_name"), it.optString("avatar"), it.optBoolean("taken")) }
        lines.value = ycObjects(d.optJSONArray("lines")).map { YcDialog(it.optString("who"), it.optString("avatar"), it.optString("text"), it.optBoolean("mine")) }
        audience.value = ycObjects(d.optJSONArray("audience")).map { YcAud(it.optString("name"), it.optString("avatar"), it.optString("content"), it.optString("time")) }
        // Missing turn fields default to 0 or empty, which shows "no one on stage". A turn_remain
        // of 0 makes the next tick reload again.
        turnRoleId.intValue = d.optInt("turn_role_id")
        turnRemain.intValue = d.optInt("turn_remain")
        turnName.value = d.optString("turn_name")
        canSpeak.value = d.optBoolean("can_speak")
        isMyTurn.value = d.optBoolean("is_my_turn")
    } catch (_: Exception) {
    }
}

/**
 * A null array gives a length of 0 and so an empty range, which means the !! is reached only when
 * arr is non-null. For example, null returns an empty list, and an array of 3 objects returns
 * those 3 in order.
 */
private fun ycObjects(arr: JSONArray?): List<JSONObject> = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
