/*
 * Stand-in for the Madoka RPG's WebSocket side of the game server, not the real one: which user is
 * on which socket (a second login kicks the first; the same socket may authenticate again),
 * positions of the connected heroes with moves checked against the map's walls, player_list /
 * player_joined / player_moved / player_left to the others, and npc_nearby / resource_nearby (and
 * their _cleared) as a hero walks up to them; chat, friends and parties go to RpgSocialStandIn,
 * battles to RpgBattleStandIn, guild chat and dungeon battles to GuildGameStandIn. Every command
 * after auth is also kept in `received`.
 */
package com.dorvaza.stardust_story.stubs

import okhttp3.WebSocket
import org.json.JSONObject

class RpgSocketStandIn(private val rpg: RpgStandIn) {
    val sockets = mutableMapOf<Int, WebSocket>()
    private val near = mutableMapOf<Int, String>()
    val received = mutableListOf<JSONObject>()
    val social = RpgSocialStandIn(rpg)
    val battle = RpgBattleStandIn(rpg)
    val guild = GuildGameStandIn(rpg)

    @Synchronized
    fun onMessage(ws: WebSocket, text: String) {
        val json = JSONObject(text)
        if (json.optString("type") == "auth") return auth(ws, json.optInt("user_id"))
        val uid = sockets.entries.find { it.value == ws }?.key ?: return
        received += json.put("user_id", uid)
        if (json.optString("action") == "move") move(uid, json.optInt("x"), json.optInt("y"))
        else if (!guild.onAction(uid, json)) { social.onAction(uid, json); battle.onAction(uid, json) }
    }

    @Synchronized
    fun onClosed(ws: WebSocket) {
        val uid = sockets.entries.find { it.value == ws }?.key ?: return
        sockets.remove(uid)
        near.remove(uid)
        others(uid, JSONObject().put("type", "player_left").put("user_id", uid))
    }

    private fun auth(ws: WebSocket, uid: Int) {
        sockets.put(uid, ws)?.takeIf { it != ws }?.let { old ->
            old.send(JSONObject().put("type", "kicked").put("message", "账号已在其他设备登录").toString())
            old.close(1000, "kicked")
        }
        val hero = rpg.heroes[uid]
        ws.send(JSONObject().put("type", "auth_ok").apply { if (hero != null) put("my_x", hero.x).put("my_y", hero.y) }.toString())
        val players = JSONObject()
        sockets.keys.filter { it != uid }.mapNotNull { rpg.heroes[it] }.forEach { players.put(it.userId.toString(), pos(it)) }
        ws.send(JSONObject().put("type", "player_list").put("players", players).toString())
        if (hero == null) return
        others(uid, JSONObject().put("type", "player_joined").put("user_id", uid).put("pos", pos(hero)))
        near.remove(uid)
        pushNearby(hero)
    }

    private fun move(uid: Int, x: Int, y: Int) {
        val hero = rpg.heroes[uid] ?: return
        if (rpg.blocked(x, y) || Math.abs(x - hero.x) + Math.abs(y - hero.y) > 1)
            return send(uid, JSONObject().put("type", "move_rejected").put("x", hero.x).put("y", hero.y))
        moveTo(hero, x, y)
    }

    @Synchronized
    fun moveTo(hero: RpgStandIn.Hero, x: Int, y: Int) {
        hero.x = x; hero.y = y
        others(hero.userId, JSONObject().put("type", "player_moved").put("user_id", hero.userId).put("x", x).put("y", y))
        pushNearby(hero)
        social.leaderMoved(hero)
    }

    // 走到 NPC 或资源旁（九宫格内）时推送，离开时清除
    private fun pushNearby(hero: RpgStandIn.Hero) {
        fun close(x: Int, y: Int) = maxOf(Math.abs(hero.x - x), Math.abs(hero.y - y)) <= 1
        val npc = rpg.npcs.find { close(it.x, it.y) }
        val (rx, ry, itemId) = rpg.resource
        val key = npc?.let { "npc:${it.id}" } ?: if (close(rx, ry)) "res" else ""
        val old = near[hero.userId] ?: ""
        if (key == old) return
        near[hero.userId] = key
        if (old.startsWith("npc:")) send(hero.userId, JSONObject().put("type", "npc_cleared"))
        if (old == "res") send(hero.userId, JSONObject().put("type", "resource_cleared"))
        if (npc != null) send(hero.userId, JSONObject().put("type", "npc_nearby").put("npc_id", npc.id).put("name", npc.name)
            .put("icon", npc.icon).put("dialog", npc.dialog).put("action", npc.action))
        else if (key == "res") send(hero.userId, JSONObject().put("type", "resource_nearby").put("map_name", rpg.mapName)
            .put("tile_x", rx).put("tile_y", ry).put("name", "樱花树").put("icon", rpg.items[itemId]!!.second))
    }

    private fun pos(h: RpgStandIn.Hero) = JSONObject().put("x", h.x).put("y", h.y).put("nickname", h.name).put("icon", "🌸")

    fun others(uid: Int, json: JSONObject) = sockets.filterKeys { it != uid }.values.forEach { it.send(json.toString()) }

    @Synchronized
    fun send(uid: Int, json: JSONObject) { sockets[uid]?.send(json.toString()) }
}
