/*
 * Stand-in for the Madoka RPG's guilds on the game server, not the real one: guilds kept in memory
 * with their members and roles (leader, vice, member), join applications, an activity feed, a gold
 * pool each member draws from once, buildings upgraded from the gold pool through a timed queue, a
 * guild quest, and dungeons entered with a magic stone whose fight runs through RpgBattleStandIn's
 * battle loop. On the WebSocket it relays guild chat to the guild's members (with guild_id) and
 * starts dungeon battles. Heroes, their gold and items are RpgStandIn's.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class GuildGameStandIn(private val rpg: RpgStandIn) {
    class Member(val userId: Int, var role: String, var contrib: Int = 0)
    class Application(val id: Int, val userId: Int, val message: String, val time: String)
    class Building(val key: String, val name: String, val icon: String, val description: String, val maxLevel: Int, val cost: Int, var level: Int = 1)
    class Upgrade(val key: String, val level: Int, val startedAt: Long, val seconds: Int)
    class Dungeon(val id: Int, val name: String, val icon: String, val tier: String, val hp: Int, val hallLevel: Int)
    class Guild(val id: Int, var name: String, var tagline: String, val icon: String) {
        val members = linkedMapOf<Int, Member>()
        val applications = mutableListOf<Application>()
        val feeds = mutableListOf<JSONObject>()
        var gold = 300
        val goldClaimed = mutableSetOf<Int>()
        val questClaimed = mutableSetOf<Int>()
        val buildings = listOf(
            Building("hall", "公会大厅", "🏛️", "公会的中心，等级决定能挑战的副本", 5, 100),
            Building("vault", "金库", "💰", "每级提高金币池的领取上限", 5, 150)
        )
        var upgrade: Upgrade? = null
        val rooms = mutableMapOf<Int, MutableList<Int>>()      // dungeon id → user ids in its room
    }

    val guilds = mutableListOf<Guild>()
    val dungeons = listOf(Dungeon(1, "玩偶之家", "🍰", "普通", 120, 1), Dungeon(2, "瓦尔普吉斯之夜", "🌀", "困难", 999, 3))
    private val stone = 202
    private var nextId = 1
    private val socket get() = rpg.socket

    fun guildOf(uid: Int) = guilds.find { uid in it.members }

    fun handle(call: ApiCall, user: User): JSONObject? {
        if (call.action !in ACTIONS) return null
        val hero = rpg.heroes[user.id] ?: return fail("请先创建角色")
        val guild = guildOf(user.id)
        when (call.action) {
            "get_my_guild" -> return ok().put("in_guild", guild != null)
            "get_guild_list" -> return ok().put("guilds", JSONArray(guilds.map {
                JSONObject().put("id", it.id).put("name", it.name).put("icon", it.icon).put("tagline", it.tagline).put("level", level(it)).put("member_count", it.members.size)
            }))
            "create_guild" -> return create(call, hero, guild)
            "apply_join_guild" -> return apply(call, hero, guild)
        }
        guild ?: return fail("你已不在任何公会中")
        val me = guild.members.getValue(user.id)
        finishUpgrade(guild)
        return when (call.action) {
            "get_my_guild_detail" -> detail(guild, me)
            "get_guild_feed" -> ok().put("feeds", JSONArray(guild.feeds))
            "update_guild_info" -> when {
                me.role == "member" -> fail("只有会长和副会长可以修改")
                call.str("field") !in setOf("name", "tagline") -> fail("不能修改这一项")
                call.str("value").isBlank() -> fail("内容不能为空")
                else -> {
                    if (call.str("field") == "name") guild.name = call.str("value") else guild.tagline = call.str("value")
                    feed(guild, "${hero.name} 修改了公会${if (call.str("field") == "name") "名" else "宣言"}")
                    ok("保存成功")
                }
            }
            "appoint_vice_leader", "revoke_vice_leader", "kick_member", "transfer_leader" -> manage(call, guild, me, hero)
            "leave_guild" -> if (me.role == "leader") fail("会长不能退出公会，请先转让会长或解散公会") else {
                guild.members.remove(me.userId)
                feed(guild, "${hero.name} 退出了公会")
                ok("你已退出公会")
            }
            "process_guild_application" -> {
                val app = guild.applications.find { it.id == call.int("apply_id") } ?: return fail("申请不存在")
                if (me.role == "member") return fail("只有会长和副会长可以审核")
                guild.applications.remove(app)
                val name = rpg.heroes[app.userId]?.name
                if (call.str("accept") != "1") return ok("已拒绝 $name 的申请")
                if (guildOf(app.userId) != null) return fail("$name 已加入其他公会")
                guild.members[app.userId] = Member(app.userId, "member")
                feed(guild, "$name 加入了公会")
                ok("已同意 $name 加入公会")
            }
            "upgrade_building" -> upgrade(call, guild, me, hero)
            "claim_guild_gold" -> {
                val amount = minOf(realMax(guild), guild.gold)
                when {
                    me.userId in guild.goldClaimed -> fail("今天已经领取过了")
                    amount < 10 -> fail("公会金币池不足")
                    else -> {
                        guild.gold -= amount; hero.gold += amount
                        guild.goldClaimed += me.userId
                        feed(guild, "${hero.name} 从金币池领取了 $amount 金币")
                        ok("领取了 $amount 金币")
                    }
                }
            }
            "claim_guild_quest" -> when {
                call.int("quest_id") != 1 -> fail("任务不存在")
                me.userId in guild.questClaimed -> fail("已经领取过了")
                guild.members.size < 2 -> fail("任务尚未完成")
                else -> {
                    guild.questClaimed += me.userId
                    hero.gold += 80; me.contrib += 10
                    ok("获得 💰80、公会贡献 +10")
                }
            }
            "get_dungeon_rooms" -> {
                val ids = guild.rooms[call.int("dungeon_id")].orEmpty()
                val room = JSONObject().put("id", call.int("dungeon_id")).put("members", JSONArray(ids.mapNotNull { rpg.heroes[it] }.map {
                    JSONObject().put("user_id", it.userId).put("nickname", it.name).put("icon", "🌸")
                }))
                ids.firstOrNull()?.let { rpg.heroes[it] }?.let { room.put("leader_id", it.userId).put("leader_name", it.name).put("leader_icon", "🌸") }
                ok().put("rooms", JSONArray(if (ids.isEmpty()) emptyList() else listOf(room)))
                    .apply { if (me.userId in ids) put("my_room", JSONObject().put("dungeon_id", call.int("dungeon_id")).put("room_id", call.int("dungeon_id"))) }
            }
            "enter_dungeon" -> {
                val d = dungeons.find { it.id == call.int("dungeon_id") } ?: return fail("副本不存在")
                when {
                    level(guild) < d.hallLevel -> fail("公会大厅 Lv.${d.hallLevel} 解锁")
                    (hero.items[stone] ?: 0) < 1 -> fail("需要 💎魔法石 ×1 才能进入")
                    else -> {
                        guild.rooms.values.forEach { it.remove(me.userId) }
                        guild.rooms.getOrPut(d.id) { mutableListOf() } += me.userId
                        ok("已进入副本")
                    }
                }
            }
            "disband_guild" -> when {
                me.role != "leader" -> fail("只有会长可以解散公会")
                call.str("confirm_text") != guild.name -> fail("确认文字不正确，请输入公会名「${guild.name}」")
                else -> { guilds.remove(guild); ok("公会已解散") }
            }
            else -> null
        }
    }

    // WebSocket：公会频道的聊天与副本开战；其余交给别处
    fun onAction(uid: Int, json: JSONObject): Boolean {
        val hero = rpg.heroes[uid] ?: return false
        val guild = guildOf(uid) ?: return false
        if (json.optString("action") == "chat" && json.optString("channel") == "guild") {
            val msg = JSONObject().put("type", "chat_message").put("channel", "guild").put("guild_id", guild.id).put("user_id", uid)
                .put("nickname", hero.name).put("text", json.optString("text"))
            guild.members.keys.forEach { socket.send(it, msg) }
            return true
        }
        if (json.optString("action") != "start_dungeon_battle") return false
        val d = dungeons.find { it.id == json.optInt("dungeon_id") }
        if (d == null || guild.rooms[d.id]?.remove(uid) != true) {
            socket.send(uid, JSONObject().put("type", "error").put("message", "请先进入副本"))
            return true
        }
        hero.items[stone] = hero.items.getValue(stone) - 1
        socket.send(uid, JSONObject().put("type", "dungeon_entry_consumed").put("consumed", JSONArray().put(
            JSONObject().put("item_icon", rpg.items[stone]!!.second).put("item_name", rpg.items[stone]!!.first).put("count", 1))))
        socket.battle.start(hero, "${d.name}的魔女", d.hp)
        return true
    }

    private fun create(call: ApiCall, hero: RpgStandIn.Hero, guild: Guild?): JSONObject {
        val name = call.str("name").trim()
        return when {
            guild != null -> fail("你已经在公会中了")
            name.isEmpty() || name.length > 12 -> fail("公会名需为 1-12 个字")
            guilds.any { it.name == name } -> fail("该公会名已被使用")
            hero.gold < 100 -> fail("金币不足，创建公会需要 100 金币")
            else -> {
                hero.gold -= 100
                val g = Guild(nextId++, name, call.str("tagline"), call.str("icon")).also { guilds += it }
                g.members[hero.userId] = Member(hero.userId, "leader")
                feed(g, "${hero.name} 创建了公会")
                ok("创建成功")
            }
        }
    }

    private fun apply(call: ApiCall, hero: RpgStandIn.Hero, guild: Guild?): JSONObject {
        val target = guilds.find { it.id == call.int("guild_id") } ?: return fail("公会不存在")
        return when {
            guild != null -> fail("你已经在公会中了")
            target.applications.any { it.userId == hero.userId } -> fail("已经申请过了，请等待审核")
            else -> {
                target.applications += Application(nextId++, hero.userId, call.str("message"), now())
                ok("申请已提交，请等待会长审核")
            }
        }
    }

    private fun manage(call: ApiCall, guild: Guild, me: Member, hero: RpgStandIn.Hero): JSONObject {
        val target = guild.members[call.int("target_user_id")] ?: return fail("对方不是本公会成员")
        val name = rpg.heroes[target.userId]?.name
        if (me.role != "leader" || target === me) return fail("只有会长可以这样做")
        return when (call.action) {
            "appoint_vice_leader" -> if (target.role == "vice") fail("$name 已经是副会长了") else {
                target.role = "vice"; feed(guild, "$name 成为了副会长"); ok("已任命 $name 为副会长")
            }
            "revoke_vice_leader" -> if (target.role != "vice") fail("$name 不是副会长") else {
                target.role = "member"; ok("已撤销 $name 的副会长")
            }
            "kick_member" -> { guild.members.remove(target.userId); feed(guild, "$name 被移出了公会"); ok("已将 $name 移出公会") }
            else -> { target.role = "leader"; me.role = "member"; feed(guild, "${hero.name} 将会长转让给了 $name"); ok("已将会长转让给 $name") }
        }
    }

    private fun upgrade(call: ApiCall, guild: Guild, me: Member, hero: RpgStandIn.Hero): JSONObject {
        val b = guild.buildings.find { it.key == call.str("building_key") } ?: return fail("建筑不存在")
        val block = block(guild, me, b)
        if (block.isNotEmpty()) return fail(block)
        guild.gold -= b.cost * b.level
        guild.upgrade = Upgrade(b.key, b.level + 1, System.currentTimeMillis(), 60)
        feed(guild, "${hero.name} 开始升级${b.name}")
        return ok("升级开始").put("duration", 60).put("finish_at", SimpleDateFormat("HH:mm:ss").format(Date(System.currentTimeMillis() + 60_000)))
    }

    private fun block(guild: Guild, me: Member, b: Building) = when {
        me.role == "member" -> "只有会长和副会长可以升级"
        guild.upgrade != null -> "已有建筑在升级中"
        b.level >= b.maxLevel -> "已达最高等级"
        b.key != "hall" && b.level >= level(guild) -> "需要先升级公会大厅"
        guild.gold < b.cost * b.level -> "公会金币不足"
        else -> ""
    }

    private fun finishUpgrade(guild: Guild) {
        val u = guild.upgrade ?: return
        if (System.currentTimeMillis() < u.startedAt + u.seconds * 1000) return
        guild.buildings.first { it.key == u.key }.level = u.level
        guild.upgrade = null
    }

    private fun detail(guild: Guild, me: Member): JSONObject {
        val u = guild.upgrade
        val members = guild.members.values.map { m ->
            val h = rpg.heroes[m.userId]
            JSONObject().put("user_id", m.userId).put("name", h?.name).put("icon", "🌸").put("role", m.role).put("level", h?.level ?: 1)
                .put("online", m.userId in socket.sockets).put("contrib", m.contrib)
        }
        val applications = guild.applications.map { a ->
            JSONObject().put("apply_id", a.id).put("name", rpg.heroes[a.userId]?.name).put("level", rpg.heroes[a.userId]?.level ?: 1).put("time", a.time).put("message", a.message)
        }
        val buildings = guild.buildings.map { b ->
            val need = b.cost * b.level
            val block = block(guild, me, b)
            JSONObject().put("key", b.key).put("name", b.name).put("icon", b.icon).put("description", b.description).put("max_level", b.maxLevel)
                .put("current_level", b.level).put("is_upgrading", u?.key == b.key).put("upgrade_time", 60)
                .put("costs", JSONArray().put(JSONObject().put("item_id", 0).put("name", "公会金币").put("icon", "💰").put("need", need).put("current", guild.gold).put("enough", guild.gold >= need)))
                .put("conditions", JSONArray().apply { if (b.key != "hall") put(JSONObject().put("label", "公会大厅等级").put("ok", level(guild) > b.level).put("current", level(guild)).put("need", b.level + 1)) })
                .put("can_upgrade", block.isEmpty()).put("block_reason", block)
        }
        val quest = JSONObject().put("id", 1).put("title", "壮大公会").put("icon", "👥").put("desc", "公会成员达到 2 人")
            .put("status", if (me.userId in guild.questClaimed) "claimed" else if (guild.members.size >= 2) "completed" else "in_progress")
            .put("goal", JSONObject().put("label", "成员人数").put("current", guild.members.size).put("target", 2))
            .put("my_contribution", 1).put("threshold", 1).put("coin_reward", 80).put("other_rewards", JSONArray().put("公会贡献 +10"))
        val dungeonsJson = dungeons.map { d ->
            JSONObject().put("id", d.id).put("name", d.name).put("icon", d.icon).put("tier", d.tier).put("status", "open").put("hp", d.hp).put("max_hp", d.hp)
                .put("lock_reason", if (level(guild) < d.hallLevel) "公会大厅 Lv.${d.hallLevel} 解锁" else "").put("min_members", 1).put("max_members", 4)
        }
        return ok().put("my_role", me.role)
            .put("guild", JSONObject().put("id", guild.id).put("name", guild.name).put("tagline", guild.tagline).put("icon", guild.icon).put("level", level(guild)))
            .put("members", JSONArray(members)).put("applications", JSONArray(applications))
            .put("gold", JSONObject().put("guild_gold", guild.gold).put("min_amount", 10).put("max_amount", 500).put("real_max", minOf(realMax(guild), guild.gold))
                .put("can_claim", me.userId !in guild.goldClaimed && guild.gold >= 10))
            .put("buildings", JSONArray(buildings)).put("quests", JSONArray().put(quest)).put("dungeons", JSONArray(dungeonsJson))
            .apply {
                if (u != null) {
                    val left = ((u.startedAt + u.seconds * 1000 - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(1)
                    put("queue", JSONObject().put("building_key", u.key).put("target_level", u.level).put("remaining", left).put("total_seconds", u.seconds))
                }
            }
    }

    private fun level(g: Guild) = g.buildings.first { it.key == "hall" }.level
    private fun realMax(g: Guild) = 50 * g.buildings.first { it.key == "vault" }.level
    private fun now() = SimpleDateFormat("MM-dd HH:mm").format(Date())
    private fun feed(g: Guild, text: String) = g.feeds.add(0, JSONObject().put("time", now()).put("text", text))
    private fun ok(message: String? = null) = JSONObject().put("success", true).apply { if (message != null) put("message", message) }
    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    companion object {
        private val ACTIONS = setOf("get_my_guild", "get_guild_list", "create_guild", "apply_join_guild", "get_my_guild_detail", "get_guild_feed",
            "update_guild_info", "appoint_vice_leader", "revoke_vice_leader", "kick_member", "transfer_leader", "leave_guild",
            "process_guild_application", "upgrade_building", "claim_guild_gold", "claim_guild_quest", "get_dungeon_rooms", "enter_dungeon", "disband_guild")
    }
}
