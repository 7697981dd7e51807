/*
 * Stand-in for the Madoka RPG's social commands on the game WebSocket, not the real server: chat
 * relayed by channel (world to everyone online, whisper to the target and back to the sender; a
 * guild's chat is GuildGameStandIn's), friend requests and party invites between connected heroes
 * with their answers, parties (leader, members, who follows the leader), leaving a party, and
 * followers walked to their leader's tile. RpgSocketStandIn hands it every command it doesn't handle itself.
 */
package com.dorvaza.stardust_story.stubs

import org.json.JSONObject

class RpgSocialStandIn(private val rpg: RpgStandIn) {
    class Party(var leader: Int) { val members = linkedMapOf<Int, Boolean>() }   // user id → follows the leader

    val friends = mutableSetOf<Set<Int>>()
    val parties = mutableListOf<Party>()
    private val requests = mutableSetOf<Triple<String, Int, Int>>()   // type, from, to
    private val socket get() = rpg.socket

    fun partyOf(uid: Int) = parties.find { uid in it.members }

    fun onAction(uid: Int, json: JSONObject) {
        val me = rpg.heroes[uid] ?: return
        val target = json.optInt("target_id")
        when (json.optString("action")) {
            "chat" -> {
                val msg = JSONObject().put("type", "chat_message").put("channel", json.optString("channel")).put("user_id", uid)
                    .put("nickname", me.name).put("text", json.optString("text"))
                when (json.optString("channel")) {
                    "world" -> socket.sockets.keys.forEach { socket.send(it, msg) }
                    "whisper" -> if (target !in socket.sockets) error(uid, "对方不在线") else {
                        msg.put("target_id", target)
                        socket.send(target, msg)
                        socket.send(uid, msg)
                    }
                    else -> error(uid, "你还没有加入公会")
                }
            }
            "friend_request", "party_invite" -> {
                val type = if (json.optString("action") == "friend_request") "friend" else "party"
                when {
                    target !in socket.sockets -> error(uid, "对方不在线")
                    type == "friend" && setOf(uid, target) in friends -> error(uid, "你们已经是好友了")
                    else -> {
                        requests += Triple(type, uid, target)
                        socket.send(target, JSONObject().put("type", if (type == "friend") "friend_request_received" else "party_invite_received")
                            .put("from_user_id", uid).put("nickname", me.name))
                    }
                }
            }
            "request_response" -> {
                val type = json.optString("type")
                if (!requests.remove(Triple(type, target, uid))) return
                if (!json.optBoolean("accept")) return socket.send(target, JSONObject().put("type", "request_declined").put("nickname", me.name))
                if (type == "friend") {
                    friends += setOf(uid, target)
                    listOf(uid, target).forEach { socket.send(it, JSONObject().put("type", "friend_added_success")) }
                } else {
                    leave(uid)
                    val party = partyOf(target) ?: Party(target).also { it.members[target] = false; parties += it }
                    party.members[uid] = false
                    push(party)
                }
            }
            "party_leave" -> leave(uid)
            "party_follow_toggle" -> partyOf(uid)?.takeIf { it.leader != uid }?.let {
                it.members[uid] = !it.members.getValue(uid)
                push(it)
            }
        }
    }

    // 队长走动时，跟随的队员走到同一格
    fun leaderMoved(leader: RpgStandIn.Hero) {
        val party = partyOf(leader.userId)?.takeIf { it.leader == leader.userId } ?: return
        party.members.filter { it.value }.keys.mapNotNull { rpg.heroes[it] }.forEach {
            socket.moveTo(it, leader.x, leader.y)
            socket.send(it.userId, JSONObject().put("type", "self_forced_move").put("x", it.x).put("y", it.y))
        }
    }

    private fun leave(uid: Int) {
        val party = partyOf(uid) ?: return
        party.members.remove(uid)
        socket.send(uid, JSONObject().put("type", "party_update"))
        if (party.members.size < 2) {
            parties.remove(party)
            party.members.keys.forEach { socket.send(it, JSONObject().put("type", "party_update")) }
        } else {
            if (party.leader == uid) party.leader = party.members.keys.first()
            push(party)
        }
    }

    private fun push(party: Party) {
        val members = JSONObject()
        party.members.forEach { (id, follow) ->
            val h = rpg.heroes.getValue(id)
            members.put(id.toString(), JSONObject().put("user_id", id).put("nickname", h.name).put("follow", follow).put("hp", h.hp).put("maxHp", h.maxHp))
        }
        val json = JSONObject().put("type", "party_update").put("party", JSONObject().put("leader", party.leader.toString()).put("members", members))
        party.members.keys.forEach { socket.send(it, json) }
    }

    private fun error(uid: Int, message: String) = socket.send(uid, JSONObject().put("type", "error").put("message", message))
}
