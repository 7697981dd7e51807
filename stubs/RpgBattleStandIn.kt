/*
 * Stand-in for the Madoka RPG's battles on the game WebSocket, not the real server: a story
 * battle (start_story_battle) pits the hero against the story's enemy; each command (attack,
 * skill, item, escape) is the hero's turn, then a living enemy hits back. Skills cost MP, the
 * ultimate needs full energy (attacks and skills charge it), the potion heals; the hero's HP, MP
 * and potions are the hero's own in RpgStandIn. Every turn goes out as battle_update with the
 * battle, its log lines and the damage events; the last one ends the battle with its result.
 */
package com.dorvaza.stardust_story.stubs

import org.json.JSONArray
import org.json.JSONObject

class RpgBattleStandIn(private val rpg: RpgStandIn) {
    class Skill(val id: Int, val name: String, val icon: String, val mp: Int, val target: String, val power: Int, val ultimate: Boolean = false)
    class Enemy(val uid: String, val name: String, val icon: String, var hp: Int, val maxHp: Int)
    class Battle(val hero: RpgStandIn.Hero, val enemies: List<Enemy>) { var energy = 0; var turn = 1 }

    val skills = listOf(
        Skill(1, "粉色之箭", "🏹", 20, "enemy", 40),
        Skill(2, "治愈之光", "💗", 30, "self", 80),
        Skill(3, "圆环之理", "🌈", 50, "all_enemy", 120, ultimate = true)
    )
    val battles = mutableMapOf<Int, Battle>()
    private val potion = 201
    private val socket get() = rpg.socket

    fun start(hero: RpgStandIn.Hero, enemy: String, enemyHp: Int) {
        val b = Battle(hero, listOf(Enemy("e1", enemy, "👾", enemyHp, enemyHp)))
        battles[hero.userId] = b
        socket.others(hero.userId, JSONObject().put("type", "battle_start").put("user_id", hero.userId))
        update(b, listOf("⚔️ 遭遇了$enemy！"), JSONArray(), false)
    }

    fun onAction(uid: Int, json: JSONObject) {
        val action = json.optString("action")
        if (action == "start_story_battle") {
            val cfg = json.optJSONObject("battle_config") ?: JSONObject()
            return start(rpg.heroes[uid] ?: return, cfg.optString("enemy", "使魔"), cfg.optInt("enemy_hp", 80))
        }
        val b = battles[uid] ?: return
        val hero = b.hero
        val events = JSONArray()
        val logs = mutableListOf<String>()
        fun hit(e: Enemy, dmg: Int, crit: Boolean = false) {
            e.hp = maxOf(0, e.hp - dmg)
            events.put(JSONObject().put("target", e.uid).put("value", -dmg).put("crit", crit))
            logs += "${hero.name} 对 ${e.name} 造成 $dmg 点伤害" + if (crit) "（暴击）" else ""
        }
        fun heal(n: Int, what: String) {
            val healed = minOf(n, hero.maxHp - hero.hp)
            hero.hp += healed
            events.put(JSONObject().put("target", "p$uid").put("value", healed).put("crit", false))
            logs += "${hero.name} 使用$what，回复 $healed 点生命"
        }
        val target = b.enemies.find { it.uid == json.optString("target_uid") && it.hp > 0 }
        when (action) {
            "attack" -> { hit(target ?: return error(uid, "请选择目标"), 20); b.energy = minOf(100, b.energy + 25) }
            "skill" -> {
                val s = skills.find { it.id == json.optInt("skill_id") } ?: return error(uid, "技能不存在")
                if (hero.mp < s.mp) return error(uid, "魔力不足")
                if (s.ultimate && b.energy < 100) return error(uid, "能量未满")
                if (s.target == "enemy" && target == null) return error(uid, "请选择目标")
                hero.mp -= s.mp
                b.energy = if (s.ultimate) 0 else minOf(100, b.energy + 25)
                when (s.target) {
                    "self" -> heal(s.power, "「${s.name}」")
                    "all_enemy" -> b.enemies.filter { it.hp > 0 }.forEach { hit(it, s.power, crit = true) }
                    else -> hit(target!!, s.power)
                }
            }
            "item" -> {
                if (json.optInt("item_id") != potion || (hero.items[potion] ?: 0) < 1) return error(uid, "没有可用的道具")
                hero.items[potion] = hero.items.getValue(potion) - 1
                heal(100, "回复药水")
            }
            "escape" -> {
                battles.remove(uid)
                socket.send(uid, JSONObject().put("type", "battle_update").put("escaped", true))
                socket.others(uid, JSONObject().put("type", "battle_end").put("user_id", uid))
                return
            }
            else -> return
        }
        // 敌人回合
        b.enemies.filter { it.hp > 0 }.forEach { e ->
            hero.hp = maxOf(0, hero.hp - 15)
            events.put(JSONObject().put("target", "p$uid").put("value", -15).put("crit", false))
            logs += "${e.name} 对 ${hero.name} 造成 15 点伤害"
        }
        b.turn++
        val over = b.enemies.none { it.hp > 0 } || hero.hp == 0
        if (over) {
            battles.remove(uid)
            logs += "—— 战斗结束 ——"
            socket.others(uid, JSONObject().put("type", "battle_end").put("user_id", uid))
        }
        update(b, logs, events, over)
    }

    private fun update(b: Battle, logs: List<String>, events: JSONArray, over: Boolean) {
        val h = b.hero
        val me = JSONObject().put("uid", "p${h.userId}").put("owner_user_id", h.userId).put("name", h.name).put("icon", "🌸")
            .put("hp", h.hp).put("maxHp", h.maxHp).put("mp", h.mp).put("maxMp", h.maxMp).put("energy", b.energy).put("maxEnergy", 100)
            .put("skills", JSONArray(skills.map {
                JSONObject().put("id", it.id).put("name", it.name).put("icon", it.icon).put("mp_cost", it.mp).put("target_type", it.target).put("is_ultimate", if (it.ultimate) 1 else 0)
            }))
        val battle = JSONObject().put("active", !over).put("turn", b.turn).put("party", JSONArray().put(me))
            .put("enemies", JSONArray(b.enemies.map { JSONObject().put("uid", it.uid).put("name", it.name).put("icon", it.icon).put("hp", it.hp).put("maxHp", it.maxHp) }))
            .put("items", JSONArray(listOf(potion).filter { (h.items[it] ?: 0) > 0 }.map {
                JSONObject().put("id", it).put("name", rpg.items[it]!!.first).put("icon", rpg.items[it]!!.second).put("count", h.items[it])
            }))
        if (over) battle.put("result", if (h.hp > 0) "win" else "lose")
        socket.send(h.userId, JSONObject().put("type", "battle_update").put("battle", battle).put("logs", JSONArray(logs)).put("events", events))
    }

    private fun error(uid: Int, message: String) = socket.send(uid, JSONObject().put("type", "error").put("message", message))
}
