/*
 * Turns each text message from the game server into updates of the Compose state the screens
 * observe. A flow of strings is collected into this class, and emit parses each string as a JSON
 * object and branches on its "type" field. Each branch writes only to the state holders passed to
 * the constructor or to PlayerDataManager: chat, battle, party, nearby NPC or resource, other
 * players, toasts. Unknown types are ignored, and a message that fails to parse or throws part-way
 * is logged and dropped. Any state written before the failure stays written.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own. Every list, map and MutableState is owned by the caller and only
 * written here, so the UI sees changes through normal snapshot observation.
 */
internal class MadokaGameEventCollector(
    private val context: Context,
    private val onExitGame: () -> Unit,
    private val scope: CoroutineScope,
    private val guildChatMessages: SnapshotStateList<JSONObject>,
    private val chatHistory: SnapshotStateMap<String, List<JSONObject>>,
    private val unreadCounts: SnapshotStateMap<String, Int>,
    private val myUserId: Int,
    private val battleLogs: SnapshotStateList<String>,
    private val battleUsers: SnapshotStateMap<String, Boolean>,
    private val myCurrentHp: MutableIntState,
    private val myCurrentMp: MutableIntState,
    private val completedQuestInfo: MutableState<JSONObject?>,
    private val mapRefreshTick: MutableIntState,
    private val myLevel: MutableIntState,
    private val myGold: MutableIntState,
    private val toastMessage: MutableState<String?>,
    private val toastType: MutableState<String>,
    private val toastJob: MutableState<Job?>,
    private val currentOpenGuildId: MutableIntState,
    private val showChatModal: MutableState<Boolean>,
    private val currentNpcJson: MutableState<JSONObject?>,
    private val currentResourceData: MutableState<JSONObject?>,
    private val currentResourceKey: MutableIntState,
    private val playerX: MutableIntState,
    private val playerY: MutableIntState,
    private val myMaxHp: MutableIntState,
    private val myMaxMp: MutableIntState,
    private val battleStateJson: MutableState<JSONObject?>,
    private val currentBattleEvents: MutableState<JSONArray?>,
    private val currentBattleLogs: MutableState<JSONArray?>,
    private val battleEventTrigger: MutableIntState,
    private val pendingBattleResult: MutableState<JSONObject?>,
    private val battleResultJson: MutableState<JSONObject?>,
    private val otherPlayers: MutableState<Map<String, OtherPlayer>>,
    private val incomingRequestType: MutableState<String?>,
    private val incomingRequesterId: MutableState<String?>,
    private val incomingRequesterName: MutableState<String?>,
    private val currentPartyJson: MutableState<JSONObject?>,
    private val isFollowing: MutableState<Boolean>
) : FlowCollector<String> {

    // Handles one message per call. A "return" inside a branch ends the whole call, which is
    // harmless because nothing follows the when block.
    override suspend fun emit(text: String) {
        try {
            val json = JSONObject(text)
            when (json.optString("type")) {

                                "battle_start" -> {
                    // optString turns a numeric user_id into text, so {"user_id": 42} gives "42".
                    // A missing id falls back to optInt's 0, giving "0", which the next line
                    // rejects.
                    val userId = json.optString("user_id", json.optInt("user_id", 0).toString())
                    if (userId.isNotEmpty() && userId != "0") battleUsers[userId] = true
                }

                "battle_end" -> {
                    val userId = json.optString("user_id", json.optInt("user_id", 0).toString())
                    if (userId.isNotEmpty() && userId != "0") battleUsers.remove(userId)
                }
                "chat_message" -> {
                    val channel = json.optString("channel", "world")
                    if (channel == "guild") {
                        // 只有当前正在查看的公会频道才显示，否则丢弃
                        val currentGid = currentOpenGuildId.intValue
                        // A guild message is kept only while that guild's channel is open. With no
                        // guild open the id is 0, so every guild message is dropped and no unread
                        // count is kept for guilds.
                        if (currentGid != 0 && json.optInt("guild_id") == currentGid) {
                            guildChatMessages.add(json)
                            // Caps the open guild channel at 100 messages. The 101st arrival
                            // evicts the oldest at index 0.
                            if (guildChatMessages.size > 100) guildChatMessages.removeAt(0)
                        }
                        // 关闭的公会频道消息丢弃，不影响其他频道未读
                    } else {
                        // Copies the stored list and puts a new one back rather than mutating it
                        // in place. The map write is what the SnapshotStateMap reports to
                        // observers. takeLast keeps the newest 50, so a 51st message drops the
                        // oldest.
                        val history = chatHistory[channel]?.toMutableList() ?: mutableListOf()
                        history.add(json)
                        chatHistory[channel] = history.takeLast(50)
                        // Unread counts grow only while the chat modal is closed. Any channel name
                        // other than "guild" gets its own history and counter, with "world" used
                        // when none is given.
                        if (!showChatModal.value) {
                            unreadCounts[channel] = (unreadCounts[channel] ?: 0) + 1
                        }
                    }
                }
                "kicked" -> {
                    // The toast is shown before onExitGame so the reason is still displayed after
                    // the game screen is left.
                    Toast.makeText(context, json.optString("message", "账号已在其他设备登录"), Toast.LENGTH_LONG).show()
                    onExitGame()
                }
                "npc_cleared" -> {
                    currentNpcJson.value = null
                }

                "error" -> {
                    showGameToast(scope, toastMessage, toastType, toastJob, "❌ ${json.optString("message", "发生错误")}", "error")
                }
                "auth_ok" -> {
                    // Coordinates are read as doubles and truncated, so 12.7 becomes 12. Each axis
                    // is only overwritten when the field is present.
                    if (json.has("my_x")) playerX.intValue = json.optDouble("my_x").toInt()
                    if (json.has("my_y")) playerY.intValue = json.optDouble("my_y").toInt()
                    // Sends the position back after authentication even if neither coordinate
                    // arrived. In that case it is the position already held in state.
                    GameWebSocketManager.sendMove(playerX.intValue, playerY.intValue)
                }
                "move_rejected" -> {
                    // No presence check here. A missing field makes optDouble return NaN, and
                    // NaN.toInt() is 0, so that axis snaps to 0.
                    playerX.intValue = json.optDouble("x").toInt()
                    playerY.intValue = json.optDouble("y").toInt()
                }
                "self_forced_move" -> {
                    // Unlike move_rejected, a missing or JSON-null coordinate leaves that axis
                    // unchanged.
                    if (json.has("x") && !json.isNull("x")) playerX.intValue = json.optDouble("x").toInt()
                    if (json.has("y") && !json.isNull("y")) playerY.intValue = json.optDouble("y").toInt()
                }
                "info" -> {
                    val msg = json.optString("message", "")
                    // An empty or missing message shows nothing.
                    if (msg.isNotEmpty()) showGameToast(scope, toastMessage, toastType, toastJob, msg, "info")
                }

                "party_invite_received" -> {
                    // Party and friend requests share one set of incoming-request fields. A second
                    // request overwrites the first before it is answered.
                    incomingRequestType.value = "party"
                    incomingRequesterId.value = json.optString("from_user_id", json.optInt("from_user_id", 0).toString())
                    incomingRequesterName.value = json.optString("nickname", "未知玩家")
                }
                "friend_request_received" -> {
                    incomingRequestType.value = "friend"
                    incomingRequesterId.value = json.optString("from_user_id", json.optInt("from_user_id", 0).toString())
                    incomingRequesterName.value = json.optString("nickname", "未知玩家")
                }
                "friend_added_success" -> {
                    showGameToast(scope, toastMessage, toastType, toastJob, "🎉 你们已经是好友了！", "success")
                }
                "request_declined" -> {
                    val nickname = json.optString("nickname", "对方")
                    showGameToast(scope, toastMessage, toastType, toastJob, "❌ $nickname 拒绝了你的请求", "error")
                }
                "party_update" -> {
                                       // A missing party clears currentPartyJson to null, and the
                                       // else branch below resets following.
                                       val party = json.optJSONObject("party")
                    currentPartyJson.value = party
                    if (party != null && party.has("members")) {
                        val members = party.optJSONObject("members")
                        if (members != null) {
                            // Members is an object keyed by user id. The leader is compared with
                            // that key, while "me" is found by the member's own user_id field.
                            val leaderId = party.optString("leader", "")
                            val it = members.keys()
                            while (it.hasNext()) {
                                val uid = it.next()
                                val member = members.optJSONObject(uid)
                                // Only my own entry matters. If no member has my user_id,
                                // isFollowing keeps its previous value.
                                if (member != null && member.optInt("user_id", 0) == myUserId) {
                                    if (leaderId != uid) {
                                        // 我是成员，follow字段决定是否跟随
                                        isFollowing.value = member.optBoolean("follow", false)
                                    } else {
                                        // 我是队长，isFollowing保持false
                                        isFollowing.value = false
                                    }
                                    // Stops at the first entry with my user_id. A duplicate entry
                                    // for me is never read.
                                    break
                                }
                            }
                        }
                    } else {
                        // Also reached when party exists but has no "members" field.
                        isFollowing.value = false
                    }
                }

                "npc_nearby" -> { currentNpcJson.value = json }

                "resource_nearby" -> {
                    currentResourceData.value = json
                    // Bumped on every resource_nearby, so the UI can tell apart two identical
                    // payloads arriving in a row.
                    currentResourceKey.intValue = currentResourceKey.intValue + 1
                }
                "resource_cleared" -> { currentResourceData.value = null }

                                "battle_update" -> {
                    val battle = json.optJSONObject("battle")
                    // "escaped" defaults to false. A missing "battle" object alone is treated as
                    // the battle being over.
                    val escaped = json.optBoolean("escaped", false)

                    // 从战斗状态中提取自己的血蓝
                    if (battle != null) {
                        val party = battle.optJSONArray("party")
                        if (party != null)
                            for (i in 0 until party.length()) {
                                val p = party.getJSONObject(i)
                                if (p.optInt("owner_user_id", 0) == myUserId) {
                                                                        // Each field falls back to the value already held in
                                                                        // the injected state. If "hp" is absent, the current
                                                                        // HP is written back unchanged.
                                                                        PlayerDataManager.myCurrentHp.intValue = p.optInt("hp", myCurrentHp.intValue)
                                    PlayerDataManager.myMaxHp.intValue  = p.optInt("maxHp", myMaxHp.intValue)
                                    PlayerDataManager.myCurrentMp.intValue = p.optInt("mp", myCurrentMp.intValue)
                                    PlayerDataManager.myMaxMp.intValue  = p.optInt("maxMp", myMaxMp.intValue)
                                    // Only the first party entry owned by me is used.
                                    break
                                }
                            }
                    }

                    // 战斗结束 / 逃跑 → 立即清空战斗状态
                    if (battle == null || escaped) {
                        // A null battle state marks "no battle". This is also what lets the next
                        // battle's first update clear the old log.
                        battleStateJson.value = null
                        if (escaped) showGameToast(scope, toastMessage, toastType, toastJob, "🏃 成功逃跑", "success")
                    } else {
                        // ---- 战斗进行中 ----
                        // 仅在第一次收到 battle_update 时清空 battleLogs，避免多次覆盖
                        if (battleStateJson.value == null) {
                            // battleStateJson is set to the battle a few steps below, so this
                            // clear runs only on the first update of each battle.
                            battleLogs.clear()
                        }

                        // Logs and events are read from the top-level message, not from the battle
                        // object.
                        val logsArr   = json.optJSONArray("logs")
                        val eventsArr = json.optJSONArray("events")

                        if (eventsArr != null && eventsArr.length() > 0) {
                            // 有事件：把事件与日志写入状态，交给界面播放
                            currentBattleEvents.value = eventsArr
                            // Both arrays are handed over together so the UI can play events and
                            // then show their logs. With events present, battleLogs is not written
                            // here.
                            currentBattleLogs.value = logsArr
                            // 触发事件播放
                            battleEventTrigger.intValue = battleEventTrigger.intValue + 1
                            // 此处不写 battleLogs
                        } else {
                            // 无事件：直接把 logs 写入 battleLogs
                            if (logsArr != null) {
                                for (i in 0 until logsArr.length()) {
                                    val item = logsArr.getString(i)
                                    // Blank log lines are skipped.
                                    if (item.isNotBlank()) battleLogs.add(item)
                                }
                                // Keeps at most 200 lines, dropping from the front. Adding 5 lines
                                // to 198 trims the two oldest.
                                while (battleLogs.size > 200) battleLogs.removeAt(0)
                            }
                            // 清空事件状态
                            currentBattleEvents.value = null
                            // Clearing both prevents a later update from replaying stale events.
                            currentBattleLogs.value = null
                        }

                        // 始终更新 battleStateJson
                        battleStateJson.value = battle

                        // A missing "active" flag counts as still active. Only an explicit false
                        // ends the battle here.
                        if (!battle.optBoolean("active", true)) {
                            if (eventsArr != null && eventsArr.length() > 0) {
                                // 有事件：先暂存结算结果
                                pendingBattleResult.value = json
                            } else {
                                // 无事件：直接写入结算结果
                                battleResultJson.value = json
                            }
                        }
                    }
                }

                "player_list" -> {
                    // Replaces the whole map. Players missing from this list disappear, and a
                    // missing "players" object leaves the map untouched.
                    val players = json.optJSONObject("players") ?: return
                    val newMap = mutableMapOf<String, OtherPlayer>()
                    players.keys().forEach { uid ->
                        val p = players.optJSONObject(uid) ?: return@forEach
                        newMap[uid] = OtherPlayer(
                            uid,
                            p.optDouble("x").toInt(),
                            p.optDouble("y").toInt(),
                            p.optString("nickname", "未知"),
                            p.optString("icon", "🌸"),
                            p.optString("sprite", "")
                        )
                    }
                    // A fresh map is assigned so the MutableState sees a new value. The entries
                    // are never mutated in place.
                    otherPlayers.value = newMap
                }
                "player_joined" -> {
                    val uid = json.optString("user_id", json.optInt("user_id", 0).toString())
                    // Join messages without a "pos" object are ignored. Nickname, icon and sprite
                    // are read from inside "pos".
                    val pos = json.optJSONObject("pos") ?: return
                    val newMap = otherPlayers.value.toMutableMap()
                    newMap[uid] = OtherPlayer(uid, pos.optDouble("x").toInt(), pos.optDouble("y").toInt(),
                        pos.optString("nickname","未知"), pos.optString("icon","🌸"), pos.optString("sprite",""))
                    otherPlayers.value = newMap
                }
                "player_moved" -> {
                    val uid = json.optString("user_id", json.optInt("user_id", 0).toString())
                    // Moving keeps the known nickname, icon and sprite. An unknown id is added
                    // with default display fields, so a move can insert a player never announced
                    // by player_joined.
                    val newMap = otherPlayers.value.toMutableMap()
                    val existing = newMap[uid]
                    newMap[uid] = OtherPlayer(uid, json.optDouble("x").toInt(), json.optDouble("y").toInt(),
                        existing?.nickname ?: "未知玩家",
                        existing?.icon     ?: "🌸",
                        existing?.sprite   ?: "")
                    otherPlayers.value = newMap
                }
                "player_left" -> {
                    // Removing an unknown id just reassigns an equal map.
                    val uid = json.optString("user_id", json.optInt("user_id", 0).toString())
                    val newMap = otherPlayers.value.toMutableMap()
                    newMap.remove(uid)
                    otherPlayers.value = newMap
                }
                "quest_completed" -> {
                    val q = json.optJSONObject("quest")
                    if (q != null) {
                        completedQuestInfo.value = q
                        // The map refresh tick is bumped 300 ms later on the main looper. The
                        // completed-quest info has already been set by then.
                        Handler(Looper.getMainLooper()).postDelayed({
                            mapRefreshTick.intValue = mapRefreshTick.intValue + 1
                        }, 300)
                        // 任务完成后刷新等级与金币
                        scope.launch { loadHeroStats(context, myLevel, myGold) }
                    }
                }
                "player_hp_update" -> {
                    // 服务器推送的血蓝更新
                    PlayerDataManager.myCurrentHp.intValue = json.optInt("hp", myCurrentHp.intValue)
                    // Either value keeps its current number when its field is missing.
                    PlayerDataManager.myCurrentMp.intValue = json.optInt("mp", myCurrentMp.intValue)
                }
                // 地下城入场消耗的物品，仅显示提示
                "dungeon_entry_consumed" -> {
                    val arr = json.optJSONArray("consumed")
                    if (arr != null && arr.length() > 0) {
                        // Builds one label per consumed entry: icon, name, "×", count. For
                        // example, an empty icon, name "Key" and count 2 give "Key×2". Labels are
                        // joined with "、".
                        val names = (0 until arr.length()).map {
                            val o = arr.getJSONObject(it)
                            "${o.optString("item_icon","")}${o.optString("item_name","")}×${o.optInt("count",0)}"
                        }
                        // An empty or missing "consumed" array shows nothing.
                        Toast.makeText(
                            context,
                            "已消耗:${names.joinToString("、")}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }
        } catch (e: Exception) { e.printStackTrace() }
    }
}
