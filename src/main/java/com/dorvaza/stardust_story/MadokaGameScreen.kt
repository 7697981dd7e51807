/*
 * The Madoka RPG game screen, full screen in MadokaGameActivity. It connects the game WebSocket
 * for the user and feeds every server frame to MadokaGameEventCollector, which writes the state
 * kept here; loads the hero into PlayerDataManager and the current map (reloaded whenever
 * mapRefreshTick moves). It draws the map with its tileset around the player, the map's NPCs and
 * resources, the other players and a mini-map, and a direction pad that walks one tile per tap
 * (sendMove; the server may send the player back). Near an NPC its bubble opens (topics, story,
 * quests, shop, heal); near a resource the gather card; stories, quests and the shop open as
 * panels over the map. The side menu opens the chat (with its unread count), the life skills and
 * the guild (a member gets the guild panel, others a hint; the guild NPC opens the entry instead);
 * tapping another player opens their card (whisper, friend request, party invite); requests to
 * this player are answered in a dialog, and the party card shows while in a party. A battle covers
 * the map until its result is confirmed; a story's battle then finishes the story. Being kicked
 * out leaves the game through onBack.
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the whole game session's state in remembered holders and hands most of them to one
 * MadokaGameEventCollector, which collects GameWebSocketManager.incomingMessages and connects only
 * once that collection has subscribed. Other effects load the hero's name and stats, and load the
 * map again whenever mapRefreshTick is bumped. The UI is a single Box whose children stack in
 * declaration order: the map, the top bar, the pad and side menu, the cards and bubbles, then the
 * panels, the battle, the request dialog, the quest-complete card and finally the toast. Each
 * overlay shows exactly while its state is non-null or true, and closing it clears that state.
 * TILE is the on-screen size of one map tile, used by both the map view and its markers.
 */
private val TILE = 40.dp

/**
 * userId is used for the socket connection, the collector and the panels. onBack is called by 退出
 * and is also handed to the collector.
 */
@Composable
fun MadokaGameScreen(userId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current

    // The player's tile coordinates. step() writes them, and they are also passed to the
    // collector.
    val playerX = remember { mutableIntStateOf(0) }
    val playerY = remember { mutableIntStateOf(0) }
    // Each increment reloads the map. The collector, the quest panel, the NPC bubble and story
    // finishing all get access to it.
    val mapRefreshTick = remember { mutableIntStateOf(0) }
    val mapData = remember { mutableStateOf<GameMapData?>(null) }
    // Loaded only once, when the first map with tilesets arrives.
    val tileset = remember { mutableStateOf<ImageBitmap?>(null) }
    val myName = remember { mutableStateOf("") }
    val myIcon = remember { mutableStateOf("🌸") }
    val otherPlayers = remember { mutableStateOf<Map<String, OtherPlayer>>(emptyMap()) }
    val currentNpcJson = remember { mutableStateOf<JSONObject?>(null) }
    val currentResourceData = remember { mutableStateOf<JSONObject?>(null) }
    val currentResourceKey = remember { mutableIntStateOf(0) }
    val completedQuestInfo = remember { mutableStateOf<JSONObject?>(null) }
    val toastMessage = remember { mutableStateOf<String?>(null) }
    val toastType = remember { mutableStateOf("info") }
    val toastJob = remember { mutableStateOf<Job?>(null) }
    // Holds the story lines and the story id. While it is set, GameStoryPlayer covers the map.
    val storyToPlay = remember { mutableStateOf<Pair<List<StoryLine>, String>?>(null) }
    // When a battle ends with this set, the story with this id is finished with the battle's
    // outcome.
    val pendingStoryBattleStoryId = remember { mutableStateOf<String?>(null) }
    val questNpcId = remember { mutableStateOf<String?>(null) }
    val shopNpcId = remember { mutableStateOf<String?>(null) }
    val showLifeSkills = remember { mutableStateOf(false) }
    val guildChatMessages = remember { mutableStateListOf<JSONObject>() }
    val chatHistory = remember { mutableStateMapOf<String, List<JSONObject>>() }
    val unreadCounts = remember { mutableStateMapOf<String, Int>() }
    val currentOpenGuildId = remember { mutableIntStateOf(0) }
    val showChatModal = remember { mutableStateOf(false) }
    val showGuildModal = remember { mutableStateOf(false) }
    val showGuildEntryModal = remember { mutableStateOf(false) }
    val currentChannel = remember { mutableStateOf("world") }
    val whisperTargetId = remember { mutableStateOf(0) }
    val selectedPlayer = remember { mutableStateOf<OtherPlayer?>(null) }
    // A non-null type shows the accept/decline dialog. The requester id and name are read
    // alongside it.
    val incomingRequestType = remember { mutableStateOf<String?>(null) }
    val incomingRequesterId = remember { mutableStateOf<String?>(null) }
    val incomingRequesterName = remember { mutableStateOf<String?>(null) }
    val currentPartyJson = remember { mutableStateOf<JSONObject?>(null) }
    val isFollowing = remember { mutableStateOf(false) }
    val battleLogs = remember { mutableStateListOf<String>() }
    // While set, the battle panel covers the map.
    val battleStateJson = remember { mutableStateOf<JSONObject?>(null) }
    val currentBattleEvents = remember { mutableStateOf<JSONArray?>(null) }
    val currentBattleLogs = remember { mutableStateOf<JSONArray?>(null) }
    val battleEventTrigger = remember { mutableIntStateOf(0) }
    val pendingBattleResult = remember { mutableStateOf<JSONObject?>(null) }
    val battleResultJson = remember { mutableStateOf<JSONObject?>(null) }

    // 全屏：内容画到系统栏之下并隐藏系统栏，离开时复原
    DisposableEffect(Unit) {
        // When the context is not an Activity, window is null and the bars stay as they are.
        val activity = context as? Activity
        val window = activity?.window
        if (window != null) {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
            androidx.core.view.WindowCompat.getInsetsController(window, view).hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        }
        // The value built here is the effect's DisposableEffectResult, so it captures the
        // orientation as it was before this screen took over.
        MadokaScreenRestore(activity, activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, window, view)
    }

    LaunchedEffect(Unit) {
        // The arguments are positional and must follow the collector's constructor order.
        // mutableStateMapOf() creates a map that is not kept anywhere in this screen.
        val collector = MadokaGameEventCollector(
            context, onBack, scope,
            guildChatMessages, chatHistory, unreadCounts, userId,
            battleLogs, mutableStateMapOf(),
            PlayerDataManager.myCurrentHp, PlayerDataManager.myCurrentMp,
            completedQuestInfo, mapRefreshTick, PlayerDataManager.myLevel, PlayerDataManager.myGold,
            toastMessage, toastType, toastJob, currentOpenGuildId, showChatModal,
            currentNpcJson, currentResourceData, currentResourceKey, playerX, playerY,
            PlayerDataManager.myMaxHp, PlayerDataManager.myMaxMp,
            battleStateJson, currentBattleEvents, currentBattleLogs, battleEventTrigger,
            pendingBattleResult, battleResultJson, otherPlayers,
            incomingRequestType, incomingRequesterId, incomingRequesterName,
            currentPartyJson, isFollowing
        )
        // Connects once the collector listens, so a quick auth_ok is not emitted to no one
        GameWebSocketManager.incomingMessages.onSubscription { GameWebSocketManager.connect(userId) }.collect(collector)
    }
    LaunchedEffect(Unit) {
        try {
            // Any exception, such as a malformed reply, is swallowed, and the name stays empty.
            val hero = JSONObject(MadokaGameApiClient.requestGameApi(context, "get_my_hero", false)).optJSONObject("hero")
            if (hero != null) myName.value = hero.optString("name")
        } catch (_: Exception) { }
        // Runs whether or not the name request succeeded.
        loadHeroStats(context)
    }
    LaunchedEffect(mapRefreshTick.intValue) {
        // A null result keeps the previous map on screen.
        val map = loadGameMap(context) ?: return@LaunchedEffect
        mapData.value = map
        // The bitmap is decoded on Dispatchers.IO and only while none is loaded, so later maps
        // reuse the first one.
        if (map.tilesets.isNotEmpty() && tileset.value == null) tileset.value = withContext(Dispatchers.IO) { loadMiniMapTileset(map.tilesets) }
    }

    // Does nothing until a map has loaded. The new tile is clamped to the map and moved locally
    // before sendMove, so a step into an edge resends the same tile; for example, from (0, 5)
    // pressing left stays at (0, 5).
    fun step(dx: Int, dy: Int) {
        val map = mapData.value ?: return
        val nx = (playerX.intValue + dx).coerceIn(0, map.width - 1)
        val ny = (playerY.intValue + dy).coerceIn(0, map.height - 1)
        playerX.intValue = nx
        playerY.intValue = ny
        GameWebSocketManager.sendMove(nx, ny)
    }

    // Loads the story's lines in the screen's scope and starts the player by setting storyToPlay.
    val playStoryById: (String) -> Unit = { id ->
        scope.launch { loadStoryLines(context, id, myIcon.value, myName.value) { lines, storyId -> storyToPlay.value = lines to storyId } }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF1A1028))) {
        mapData.value?.let { map ->
            GameMapView(map, tileset.value, playerX.intValue, playerY.intValue, myName.value, myIcon.value, otherPlayers.value) { selectedPlayer.value = it }
        }

        // 顶部：角色状态、小地图、退出
        Row(Modifier.fillMaxWidth().padding(12.dp, 28.dp, 12.dp, 0.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.background(Color(0xAA000000), RoundedCornerShape(10.dp)).padding(10.dp, 6.dp)) {
                Text("${myName.value}  Lv.${PlayerDataManager.myLevel.intValue}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("❤️ ${PlayerDataManager.myCurrentHp.intValue}/${PlayerDataManager.myMaxHp.intValue}", color = Color(0xFFFF8A8A), fontSize = 11.sp)
                Text("💧 ${PlayerDataManager.myCurrentMp.intValue}/${PlayerDataManager.myMaxMp.intValue}", color = Color(0xFF8AC8FF), fontSize = 11.sp)
                Text("💰 ${PlayerDataManager.myGold.intValue}", color = GameGold, fontSize = 11.sp)
                Text("📍 (${playerX.intValue}, ${playerY.intValue})", color = Color(0xCCFFFFFF), fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            mapData.value?.let { GameMiniMap(it, tileset.value, playerX.intValue, playerY.intValue, otherPlayers.value) }
            Spacer(Modifier.width(8.dp))
            Text("退出", color = Color.White, fontSize = 13.sp,
                modifier = Modifier.background(Color(0xAA000000), RoundedCornerShape(8.dp)).clickable { onBack() }.padding(10.dp, 6.dp))
        }

        // 方向键：每次走一格
        Column(Modifier.align(Alignment.BottomStart).padding(20.dp, 0.dp, 0.dp, 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            PadKey("▲") { step(0, -1) }
            Row { PadKey("◀") { step(-1, 0) }; Spacer(Modifier.size(48.dp)); PadKey("▶") { step(1, 0) } }
            PadKey("▼") { step(0, 1) }
        }

        // 右侧菜单
        Column(Modifier.align(Alignment.CenterEnd).padding(end = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sums the unread counts of every channel, for example 2 + 3 shows "💬 聊天 5"; with no
            // unread the count is left off.
            val unread = unreadCounts.values.sum()
            MenuKey(if (unread > 0) "💬 聊天 $unread" else "💬 聊天") { showChatModal.value = true }
            MenuKey("🛠 生活") { showLifeSkills.value = true }
            // The side menu uses checkGuildMembership, while the guild NPC uses checkGuildState,
            // which can open the entry panel instead.
            MenuKey("🏰 公会") { scope.launch { checkGuildMembership(context, showGuildModal, scope, toastMessage, toastType, toastJob) } }
        }
        // Shown for as long as the collector keeps a party JSON set.
        currentPartyJson.value?.let { MadokaGamePartyCard(it, userId, isFollowing.value, Modifier.align(Alignment.CenterStart).padding(start = 12.dp)) }
        selectedPlayer.value?.let { p ->
            MadokaGamePlayerMenu(p, Modifier.align(Alignment.Center).padding(top = 140.dp), onWhisper = {
                whisperTargetId.value = p.userId.toIntOrNull() ?: 0
                currentChannel.value = "whisper"
                showChatModal.value = true
            }) { selectedPlayer.value = null }
        }

        // The bottom-right column stacks the NPC bubble above the resource bubble.
        Column(Modifier.align(Alignment.BottomEnd).padding(0.dp, 0.dp, 12.dp, 36.dp).width(230.dp)) {
            currentNpcJson.value?.let { npcJson ->
                NpcBubble(
                    npcJson, myName.value, myIcon.value,
                    onOpenQuestPanel = { questNpcId.value = it },
                    onOpenShop = { shopNpcId.value = it },
                    onOpenGuild = { scope.launch { checkGuildState(context, showGuildModal, showGuildEntryModal) } },
                    onPlayStory = { lines, id -> storyToPlay.value = lines to id },
                    onPlayStoryById = playStoryById,
                    onRefreshMap = { mapRefreshTick.intValue++ },
                    onClose = { currentNpcJson.value = null }
                )
            }
            currentResourceData.value?.let { ResourceBubble(it, currentResourceKey.intValue) }
        }

        storyToPlay.value?.let { (lines, storyId) ->
            GameStoryPlayer(lines) {
                storyToPlay.value = null
                // storyToPlay is cleared first, so the player closes. finishStory gets
                // pendingStoryBattleStoryId and mapRefreshTick.
                scope.launch { finishStory(context, storyId, pendingStoryBattleStoryId, mapRefreshTick) }
            }
        }
        questNpcId.value?.let { npcId -> MadokaGameQuestPanel(npcId, { mapRefreshTick.intValue++ }) { questNpcId.value = null } }
        shopNpcId.value?.let { npcId -> MadokaGameShopPanel(npcId) { shopNpcId.value = null } }
        if (showLifeSkills.value) MadokaGameLifeSkillPanel { showLifeSkills.value = false }
        // The first lambda swaps the entry panel for the guild panel; the second only closes the
        // entry.
        if (showGuildEntryModal.value) MadokaGameGuildEntryPanel({ showGuildEntryModal.value = false; showGuildModal.value = true }) { showGuildEntryModal.value = false }
        if (showGuildModal.value) MadokaGameGuildPanel(userId, currentOpenGuildId) { showGuildModal.value = false }
        if (showChatModal.value) MadokaGameChatPanel(userId, chatHistory, unreadCounts, guildChatMessages, currentChannel, whisperTargetId) { showChatModal.value = false }
        battleStateJson.value?.let { battle ->
            MadokaGameBattlePanel(userId, battle, battleLogs, currentBattleEvents, currentBattleLogs, battleEventTrigger, pendingBattleResult, battleResultJson) { won ->
                battleStateJson.value = null
                // With no story waiting on this battle, closing the battle only clears
                // battleStateJson.
                val storyId = pendingStoryBattleStoryId.value ?: return@MadokaGameBattlePanel
                pendingStoryBattleStoryId.value = null
                // The pending id is cleared before finishStory runs, so the next battle is not
                // tied to this story.
                scope.launch { finishStory(context, storyId, won, null, scope, toastMessage, toastType, toastJob, mapRefreshTick, myIcon, myName, storyToPlay) }
            }
        }
        // Dismissing the dialog counts as declining. A missing requester id is sent as "", and
        // each answer clears the request type.
        incomingRequestType.value?.let { type ->
            val answer = { accept: Boolean ->
                GameWebSocketManager.sendRequestResponse(type, incomingRequesterId.value ?: "", accept)
                incomingRequestType.value = null
            }
            androidx.compose.material3.AlertDialog(
                onDismissRequest = { answer(false) },
                title = { Text(if (type == "party") "组队邀请" else "好友申请") },
                text = { Text("${incomingRequesterName.value} " + if (type == "party") "邀请你加入队伍" else "想加你为好友") },
                confirmButton = { androidx.compose.material3.TextButton(onClick = { answer(true) }) { Text("接受") } },
                dismissButton = { androidx.compose.material3.TextButton(onClick = { answer(false) }) { Text("拒绝") } }
            )
        }

        completedQuestInfo.value?.let { quest ->
            Column(
                Modifier.align(Alignment.Center).width(260.dp).background(Color(0xEE2A1240), RoundedCornerShape(16.dp)).padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("🎉 任务完成", color = GameGold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(quest.optString("title"), color = Color.White, fontSize = 15.sp)
                // The hand-in hint shows only when submit_npc_name is not empty.
                if (quest.optString("submit_npc_name").isNotEmpty()) Text("去找${quest.optString("submit_npc_name")}交付吧", color = Color(0xCCFFFFFF), fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Text("知道了", color = Color.White, modifier = Modifier.background(GamePink, RoundedCornerShape(8.dp))
                    .clickable { completedQuestInfo.value = null }.padding(18.dp, 6.dp))
            }
        }

        val toast = toastMessage.value
        // A null or empty message hides the toast. Type "error" draws it red, any other type dark
        // blue.
        if (!toast.isNullOrEmpty()) {
            Text(
                toast, color = Color.White, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 130.dp)
                    .background(if (toastType.value == "error") Color(0xDDB03050) else Color(0xDD303050), RoundedCornerShape(10.dp)).padding(14.dp, 8.dp)
            )
        }
    }
}

@Composable
private fun PadKey(label: String, onClick: () -> Unit) {
    // A 48dp round key; the empty middle of the pad uses the same size.
    Box(
        Modifier.size(48.dp).background(Color(0x88000000), CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(label, color = Color.White, fontSize = 18.sp) }
}

@Composable
private fun MenuKey(label: String, onClick: () -> Unit) {
    Text(label, color = Color.White, fontSize = 13.sp,
        modifier = Modifier.background(Color(0xAA000000), RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(10.dp, 6.dp))
}

// 地图：以玩家为中心画出图块，再叠上地图对象、其他玩家和自己
@Composable
private fun GameMapView(
    map: GameMapData,
    tileset: ImageBitmap?,
    playerX: Int,
    playerY: Int,
    myName: String,
    myIcon: String,
    others: Map<String, OtherPlayer>,
    onPlayerClick: (OtherPlayer) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Places the player's tile at the centre of the view. For example, a 400dp-wide view with
        // playerX 3 gives 200 - 120 - 20 = 60dp, so tile 3 spans 180dp to 220dp.
        val originX = maxWidth / 2 - TILE * playerX - TILE / 2
        val originY = maxHeight / 2 - TILE * playerY - TILE / 2
        Canvas(Modifier.fillMaxSize()) {
            val t = TILE.toPx()
            drawTiles(map, tileset, Offset(originX.toPx(), originY.toPx()), t)
        }
        map.objects.forEach { o ->
            MapMarker(originX + TILE * (o.x / map.tileWidth), originY + TILE * (o.y / map.tileHeight), o.icon, o.name, Color(0xFFFFE08A))
        }
        // Only other players' markers are clickable. The own marker is drawn last, so it sits
        // above the others.
        others.values.forEach { p -> MapMarker(originX + TILE * p.x, originY + TILE * p.y, p.icon, p.nickname, Color(0xFFB8E0FF)) { onPlayerClick(p) } }
        MapMarker(originX + TILE * playerX, originY + TILE * playerY, myIcon, myName, GamePink)
    }
}

@Composable
private fun MapMarker(x: Dp, y: Dp, icon: String, name: String, nameColor: Color, onClick: (() -> Unit)? = null) {
    // The column is TILE + 40dp wide and shifted 20dp left, so it is centred over the tile. The
    // 14dp lift puts the name label above the icon.
    Column(Modifier.offset(x - 20.dp, y - 14.dp).width(TILE + 40.dp).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(name, color = nameColor, fontSize = 10.sp, maxLines = 1, modifier = Modifier.background(Color(0x66000000), RoundedCornerShape(4.dp)).padding(horizontal = 3.dp))
        GameMapIcon(icon, TILE - 8.dp)
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawTiles(map: GameMapData, tileset: ImageBitmap?, origin: Offset, t: Float) {
    val ts = map.tilesets.firstOrNull()
    // Takes the column count of the first tileset's image; for example, 256px wide with 32px tiles
    // gives 8 columns. Without a tileset, or with a tileWidth of 0, it uses 1.
    val columns = if (ts != null && map.tileWidth > 0) (ts.imageWidth / map.tileWidth).coerceAtLeast(1) else 1
    map.layers.forEach { layer ->
        for (i in layer.data.indices) {
            val gid = layer.data[i]
            // A gid of 0 is an empty cell and is skipped.
            if (gid == 0) continue
            // Layer data is row-major: i % width is the column and i / width is the row.
            val dst = Offset(origin.x + (i % layer.width) * t, origin.y + (i / layer.width) * t)
            if (tileset != null && ts != null) {
                // Only the first tileset is used. For example, gid 11 with firstgid 1 gives index
                // 10, which is column 2, row 1 with 8 columns, taken from (64, 32) at 32px tiles.
                val index = gid - ts.firstgid
                drawImage(
                    tileset, IntOffset((index % columns) * map.tileWidth, (index / columns) * map.tileHeight), IntSize(map.tileWidth, map.tileHeight),
                    IntOffset(dst.x.toInt(), dst.y.toInt()), IntSize(t.toInt() + 1, t.toInt() + 1)
                )
            } else {
                // Without a bitmap, each non-empty cell becomes a flat rectangle 1px smaller than
                // t, which leaves a thin grid.
                drawRect(Color(0xFF3A2A50), dst, Size(t - 1, t - 1))
            }
        }
    }
}

// 小地图：整张地图缩小，自己为粉点，其他玩家为蓝点
@Composable
private fun GameMiniMap(map: GameMapData, tileset: ImageBitmap?, playerX: Int, playerY: Int, others: Map<String, OtherPlayer>) {
    // The height follows the map's aspect: a 20×10 map gives 96×48dp. coerceAtLeast(1) keeps a
    // width of 0 from dividing by zero here.
    Canvas(Modifier.size(96.dp, 96.dp * map.height / map.width.coerceAtLeast(1)).background(Color(0xAA000000), RoundedCornerShape(6.dp))) {
        val t = size.width / map.width
        drawTiles(map, tileset, Offset.Zero, t)
        // Each dot's radius is half a tile and it sits at the tile's centre. The own dot is drawn
        // last, on top.
        others.values.forEach { drawCircle(Color(0xFF6EC6FF), t / 2, Offset((it.x + 0.5f) * t, (it.y + 0.5f) * t)) }
        drawCircle(GamePink, t / 2, Offset((playerX + 0.5f) * t, (playerY + 0.5f) * t))
    }
}
