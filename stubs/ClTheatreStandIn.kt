/*
 * Stand-in for the community API's CLANNAD theatre, not the real server: to ClannadStandIn's rooms it
 * adds each room's description and roles, the bookings (a player books one role, kept in the room's
 * players), creating a room from its roles text, and a room's stage: seats, dialogue lines, audience
 * messages and the turn, which passes from booked role to booked role every minute or when its player
 * skips. Everything is computed from what was stored.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import com.dorvaza.stardust_story.stubs.ClannadStandIn.Room
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ClTheatreStandIn(private val app: AppApiStandIn) {
    class Role(val id: Int, val name: String, val identity: String)
    class Stage(val desc: String, val roles: List<Role>) {
        val lines = mutableListOf<Pair<User, String>>()
        val audience = mutableListOf<Triple<User, String, String>>()
        var turn = 0
        var turnStart = System.currentTimeMillis()
    }

    val stages = mutableMapOf<Int, Stage>()
    private var lastRoleId = 0
    private val turnSeconds = 60

    fun addRoom(host: User, name: String, roles: List<Pair<String, String>>, status: String = "pre", desc: String = "暂无剧情简介", start: String = "12-24 19:30", max: Int = 4): Room =
        app.clannad.addRoom(host, name, "日常", start, status, max).also { stages[it.id] = Stage(desc, roles.map { (n, i) -> Role(++lastRoleId, n, i) }) }

    fun book(user: User, room: Room, role: String) {
        room.players[user.id] = stage(room).roles.first { it.name == role }.id
    }

    fun addLine(user: User, room: Room, text: String) {
        stage(room).lines += user to text
    }

    fun turnRole(room: Room): Role? = turn(room, stage(room)).first

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        // 首页的房间列表加上简介、房主、角色、我的预约和演员；最新的房间在前
        "cl_room_list" -> app.clannad.handle(call, user)?.also { reply ->
            val arr = reply.getJSONObject("data").getJSONArray("rooms")
            reply.getJSONObject("data").put("rooms", JSONArray((arr.length() - 1 downTo 0).map { arr.get(it) }))
            (0 until arr.length()).map { arr.getJSONObject(it) }.forEach { o ->
                val room = app.clannad.rooms.first { it.id == o.getInt("id") }
                val stage = stage(room)
                o.put("description", stage.desc).put("creator", room.host.nickname)
                    .put("roles", JSONArray(stage.roles.map { JSONObject().put("id", it.id).put("name", it.name).put("identity", it.identity).put("taken", it.id in room.players.values) }))
                    .put("joined", user.id in room.players).put("my_role_id", room.players[user.id] ?: 0)
                    .put("players", JSONArray(room.players.keys.mapNotNull { id -> app.users.find { it.id == id } }.map { JSONObject().put("id", it.id).put("nickname", it.nickname).put("avatar", "") }))
            }
        }
        "cl_room_create" -> {
            val roles = call.str("roles_raw").split(',', '，', '\n').map { it.trim() }.filter { it.isNotEmpty() }
                .map { it.split(':', '：', limit = 2).let { p -> p[0].trim() to p.getOrElse(1) { "" }.trim() } }
            when {
                call.str("name").isBlank() -> app.fail("给房间起个名字吧")
                roles.isEmpty() -> app.fail("至少写一个角色")
                else -> {
                    val room = app.clannad.addRoom(user, call.str("name"), call.str("story_type"), "${call.str("start_date")} ${call.str("start_time")}".trim(), max = call.int("max_players"))
                    stages[room.id] = Stage(call.str("description"), roles.map { (n, i) -> Role(++lastRoleId, n, i) })
                    app.ok(JSONObject()).put("message", "房间已创建")
                }
            }
        }
        "cl_room_join" -> room(call) { room ->
            val role = stage(room).roles.find { it.id == call.int("role_id") }
            when {
                role == null -> app.fail("角色不存在")
                room.players.any { it.value == role.id && it.key != user.id } -> app.fail("这个角色已被预约")
                else -> {
                    room.players[user.id] = role.id
                    app.ok(JSONObject()).put("message", "预约成功")
                }
            }
        }
        "cl_stage_state" -> room(call) { room ->
            val stage = stage(room)
            val (current, remain) = turn(room, stage)
            app.ok(JSONObject()
                .put("seats", JSONArray(stage.roles.map { JSONObject().put("role_id", it.id).put("role_name", it.name).put("avatar", "").put("taken", it.id in room.players.values) }))
                .put("lines", JSONArray(stage.lines.map { (u, text) ->
                    JSONObject().put("who", roleOf(room, stage, u)).put("avatar", "").put("text", text).put("mine", u.id == user.id)
                }))
                .put("audience", JSONArray(stage.audience.map { (u, text, time) -> JSONObject().put("name", u.nickname).put("avatar", "").put("content", text).put("time", time) }))
                .put("turn_role_id", current?.id ?: 0).put("turn_remain", remain).put("turn_name", current?.name ?: "")
                .put("can_speak", user.id in room.players).put("is_my_turn", current != null && room.players[user.id] == current.id))
        }
        "cl_stage_audience_send" -> when {
            call.str("content").isBlank() -> app.fail("说点什么吧")
            else -> room(call) { room ->
                stage(room).audience += Triple(user, call.str("content"), SimpleDateFormat("HH:mm").format(Date()))
                app.ok(JSONObject())
            }
        }
        "cl_stage_skip" -> room(call) { room ->
            val stage = stage(room)
            val current = turn(room, stage).first
            if (current == null || current.id != room.players[user.id]) app.fail("还没轮到你")
            else {
                stage.turn++
                stage.turnStart = System.currentTimeMillis()
                app.ok(JSONObject())
            }
        }
        "cl_stage_leave" -> room(call) { room ->
            room.players.remove(user.id)
            app.ok(JSONObject())
        }
        else -> null
    }

    private fun stage(room: Room) = stages.getOrPut(room.id) { Stage("暂无剧情简介", emptyList()) }

    // 当前轮到的角色和剩余秒数：在已预约的角色间轮流，每个角色一分钟
    private fun turn(room: Room, stage: Stage): Pair<Role?, Int> {
        val booked = stage.roles.filter { it.id in room.players.values }
        if (booked.isEmpty()) return null to 0
        val elapsed = ((System.currentTimeMillis() - stage.turnStart) / 1000).toInt()
        stage.turn += elapsed / turnSeconds
        stage.turnStart += (elapsed / turnSeconds) * turnSeconds * 1000L
        return booked[stage.turn % booked.size] to turnSeconds - elapsed % turnSeconds
    }

    private fun roleOf(room: Room, stage: Stage, user: User) = stage.roles.find { it.id == room.players[user.id] }?.name ?: user.nickname

    private fun room(call: ApiCall, reply: (Room) -> JSONObject) = app.clannad.rooms.find { it.id == call.int("room_id") }?.let(reply) ?: app.fail("房间不存在")
}
