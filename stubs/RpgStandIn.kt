/*
 * Stand-in for the Madoka RPG part of the game server, not the real one: characters (heroes) kept
 * in memory, one small town map served as Tiled JSON with a placeholder tileset image, NPCs with
 * topics, stories, quests, a shop, healing and the guild entry, and gatherable resources. Answers are computed
 * from the stored heroes; the WebSocket side (RpgSocketStandIn) shares this state.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class RpgStandIn(private val app: AppApiStandIn) {
    class Hero(val userId: Int, val name: String, val heroId: Int, var x: Int, var y: Int) {
        var level = 1; var exp = 0; var gold = 100
        val maxHp = 500; val maxMp = 150
        var hp = maxHp / 2; var mp = maxMp / 2
        val items = linkedMapOf<Int, Int>()          // item id → count
        val equipped = mutableSetOf<Int>()            // 大厅里装备上的物品 id
        val quests = mutableMapOf<Int, Int>()         // quest id → 0 in progress, 1 ready to hand in, 2 done
        val stories = mutableSetOf<String>()          // finished story ids
        val readTopics = mutableSetOf<Int>()
        var collectedAt = 0L                          // 上次采集樱花树的时间
    }
    class Npc(val id: String, val name: String, val icon: String, val x: Int, val y: Int, val action: String, val dialog: String)
    class Quest(val id: Int, val npcId: String, val title: String, val desc: String, val itemId: Int, val need: Int, val exp: Int, val gold: Int)
    class Story(val id: String, val npcId: String, val lines: List<Pair<String, String>>, val exp: Int, val gold: Int, val battle: Boolean = false)
    class ShopItem(val shopId: Int, val npcId: String, val itemId: Int, val price: Int, var stock: Int)
    class Topic(val id: Int, val npcId: String, val title: String, val content: String, val actions: List<JSONObject>)

    val mapName = "见泷原"
    val width = 12
    val height = 10
    val spawn = 5 to 5
    // 1 草地，2 墙（不可通行），3 石板路
    val tiles = IntArray(width * height) { i ->
        val x = i % width; val y = i / width
        if (x == 0 || y == 0 || x == width - 1 || y == height - 1) 2 else if (y == 5) 3 else 1
    }
    val items = mapOf(101 to ("樱花瓣" to "🌸"), 201 to ("回复药水" to "🧪"), 202 to ("魔法石" to "💎"), 203 to ("旧剑" to "🗡️"))
    val npcs = listOf(
        Npc("npc_madoka", "鹿目圆", "🎀", 3, 2, "story", "今天也要加油哦！|要一起去巡逻吗？"),
        Npc("npc_merchant", "商人", "🧺", 8, 2, "shop", "走过路过不要错过~"),
        Npc("npc_nurse", "护士", "💉", 8, 7, "heal", "受伤了就来找我吧。"),
        Npc("npc_guild", "公会管理员", "🏰", 10, 4, "guild", "想创建或加入公会吗？")
    )
    val resource = Triple(2, 7, 101)                // 樱花树：坐标与产出
    val respawnSeconds = 60
    val quests = listOf(Quest(1, "npc_madoka", "收集樱花瓣", "帮小圆收集一片樱花瓣。", 101, 1, 30, 50))
    val stories = listOf(
        Story("s1", "npc_madoka", listOf("鹿目圆" to "你好，{player}！你也是新来的魔法少女吗？", "{player}" to "是的，请多指教。", "鹿目圆" to "那我们一起守护见泷原吧！"), 20, 10),
        Story("s2", "npc_madoka", listOf("鹿目圆" to "小心，使魔出现了！"), 40, 20, battle = true)
    )
    val shop = listOf(ShopItem(1, "npc_merchant", 201, 30, -1), ShopItem(2, "npc_merchant", 202, 500, 1), ShopItem(3, "npc_merchant", 203, 20, 0))
    val topics = listOf(
        Topic(1, "npc_madoka", "魔女的传闻", "最近河堤附近总有魔女的气息……能帮我收集一片樱花瓣吗？", listOf(
            JSONObject().put("type", "accept_quest").put("label", "接受委托").put("quest_id", 1),
            JSONObject().put("type", "play_story").put("label", "听她讲述").put("story_id", "s1"))),
        Topic(2, "npc_madoka", "樱花的约定", "把樱花瓣交给我吧，我会好好保管的。", listOf(
            JSONObject().put("type", "submit_item").put("label", "交出樱花瓣").put("item_id", 101).put("item_name", "樱花瓣").put("item_icon", "🌸").put("count", 1))),
        Topic(3, "npc_merchant", "去河堤", "要我送你去河堤吗？", listOf(
            JSONObject().put("type", "teleport").put("label", "前往河堤").put("map", "见泷原").put("x", 10).put("y", 8)))
    )

    val heroes = mutableMapOf<Int, Hero>()
    val submittedTopics = mutableMapOf<Int, MutableSet<Int>>()
    val socket = RpgSocketStandIn(this)

    fun blocked(x: Int, y: Int) = x !in 0 until width || y !in 0 until height || tiles[y * width + x] == 2
    fun resourceReady(hero: Hero) = hero.collectedAt + respawnSeconds * 1000 <= System.currentTimeMillis()

    fun handle(call: ApiCall, user: User): JSONObject? {
        if (call.action == "create_character") return createCharacter(call, user)
        if (call.action == "check_character") return ok().put("has_character", heroes.containsKey(user.id))
        val hero = heroes[user.id] ?: return if (call.action in ACTIONS) fail("请先创建角色") else null
        return when (call.action) {
            "get_my_hero" -> ok().put("hero", heroJson(hero))
            "get_map" -> ok().put("map_name", mapName).put("map", mapJson(hero))
            "collect_resource" -> collect(call, hero)
            "get_npc_topics" -> ok().put("topics", JSONArray(topics.filter { it.npcId == call.str("npc_id") }.map {
                JSONObject().put("id", it.id).put("title", it.title).put("is_read", it.id in hero.readTopics)
                    .put("is_submitted", it.id in submittedTopics[hero.userId].orEmpty())
            }))
            "get_topic_detail" -> topics.find { it.id == call.int("topic_id") }?.let {
                hero.readTopics += it.id
                ok().put("topic", JSONObject().put("id", it.id).put("npc_id", it.npcId).put("title", it.title).put("content", it.content)
                    .put("is_submitted", it.id in submittedTopics[hero.userId].orEmpty()).put("actions", JSONArray(it.actions)))
            } ?: fail("话题不存在")
            "accept_quest" -> acceptQuest(call.int("quest_id"), hero)
            "submit_quest" -> submitQuest(call.int("quest_id"), hero)
            "get_npc_quests" -> ok().put("quests", JSONArray(quests.filter { it.npcId == call.str("npc_id") && hero.quests[it.id] != 2 }.map { questJson(it, hero) }))
            "topic_teleport" -> teleport(call, hero)
            "submit_topic_item" -> submitTopicItem(call, hero)
            "get_npc_story" -> npcStory(call.str("npc_id"), hero)
            "get_story_lines" -> stories.find { it.id == call.str("story_id") }?.let { ok().put("has_story", true).put("lines", linesJson(it)) }
                ?: ok().put("has_story", false)
            "finish_story" -> finishStory(call, hero)
            "get_npc_shop" -> ok().put("gold", hero.gold).put("items", JSONArray(shop.filter { it.npcId == call.str("npc_id") }.map {
                JSONObject().put("shop_id", it.shopId).put("item_id", it.itemId).put("name", items[it.itemId]!!.first)
                    .put("icon", items[it.itemId]!!.second).put("price", it.price).put("stock", it.stock)
            }))
            "buy_shop_item" -> buy(call, hero)
            "npc_heal" -> if (hero.hp >= hero.maxHp && hero.mp >= hero.maxMp) fail("你的状态很好，不需要治疗") else {
                hero.hp = hero.maxHp; hero.mp = hero.maxMp
                socket.send(hero.userId, JSONObject().put("type", "player_hp_update").put("hp", hero.hp).put("mp", hero.mp))
                ok("生命与魔力已恢复状态")
            }
            else -> null
        }
    }

    private fun createCharacter(call: ApiCall, user: User): JSONObject {
        val name = call.str("character_name").trim()
        return when {
            heroes.containsKey(user.id) -> fail("你已经创建过角色了")
            name.isEmpty() || name.length > 12 -> fail("角色名需为 1-12 个字")
            heroes.values.any { it.name == name } -> fail("该名字已被使用")
            call.int("hero_id") !in 1..5 -> fail("请选择英雄")
            else -> {
                heroes[user.id] = Hero(user.id, name, call.int("hero_id"), spawn.first, spawn.second)
                ok("角色创建成功")
            }
        }
    }

    fun heroJson(h: Hero) = JSONObject().put("name", h.name).put("level", h.level).put("gold", h.gold).put("purification", 100)
        .put("current_hp", h.hp).put("base_hp", h.maxHp).put("current_mp", h.mp).put("base_mp", h.maxMp)
        .put("base_atk", 50 + 5 * h.equipped.count { it == 203 }).put("matk", 50).put("base_def", 30).put("base_mdef", 30).put("base_speed", 35).put("base_spirit", 40)
        .put("skills", JSONArray().put(JSONObject().put("name", "魔法箭").put("icon", "🏹").put("current_level", h.level)
            .put("is_ultimate", 0).put("description", "射出粉色的魔力之箭").put("base_value", 20 * h.level).put("mp_cost", 10)))

    private fun mapJson(hero: Hero): JSONObject {
        val objects = JSONArray()
        npcs.forEach { n ->
            objects.put(JSONObject().put("gid", 0).put("x", n.x * 32).put("y", n.y * 32).put("width", 32).put("height", 32)
                .put("name", n.name).put("type", "npc").put("properties", JSONArray()
                    .put(prop("icon", n.icon)).put(prop("npc_id", n.id)).put(prop("dialog", n.dialog)).put(prop("action", n.action))))
        }
        val (rx, ry, itemId) = resource
        objects.put(JSONObject().put("gid", 0).put("x", rx * 32).put("y", ry * 32).put("width", 32).put("height", 32)
            .put("name", "樱花树").put("type", "resource").put("properties", JSONArray().put(prop("icon", if (resourceReady(hero)) items[itemId]!!.second else "🌳"))))
        val tileset = JSONObject().put("firstgid", 1).put("imagewidth", 96).put("imageheight", 32)
            .put("image", app.fileUrl("rpg_tileset.png") { tilesetPng() })
        return JSONObject().put("width", width).put("height", height).put("tilewidth", 32).put("tileheight", 32)
            .put("tilesets", JSONArray().put(tileset))
            .put("layers", JSONArray().put(JSONObject().put("type", "tilelayer").put("name", "ground").put("width", width).put("height", height).put("data", JSONArray(tiles.toList())))
                .put(JSONObject().put("type", "objectgroup").put("name", "objects").put("objects", objects)))
            .put("properties", JSONArray().put(prop("spawn_x", spawn.first)).put(prop("spawn_y", spawn.second)))
    }

    private fun prop(name: String, value: Any) = JSONObject().put("name", name).put("value", value)

    // 占位图块集：三个纯色方块（草地、墙、石板路）
    private fun tilesetPng(): ByteArray {
        val image = BufferedImage(96, 32, BufferedImage.TYPE_INT_RGB)
        listOf(Color(0x8F, 0xC9, 0x7A), Color(0x6B, 0x5B, 0x7B), Color(0xD9, 0xC6, 0xA5)).forEachIndexed { i, c ->
            for (x in i * 32 until i * 32 + 32) for (y in 0 until 32) image.setRGB(x, y, c.rgb)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun collect(call: ApiCall, hero: Hero): JSONObject {
        val (rx, ry, itemId) = resource
        return when {
            call.int("tile_x") != rx || call.int("tile_y") != ry -> fail("这里没有可采集的资源")
            maxOf(Math.abs(hero.x - rx), Math.abs(hero.y - ry)) > 1 -> fail("离得太远了")
            !resourceReady(hero) -> fail("已经被采集过了，稍后再来")
            else -> {
                hero.collectedAt = System.currentTimeMillis()
                hero.items[itemId] = (hero.items[itemId] ?: 0) + 1
                progressQuests(hero)
                ok().put("item_name", items[itemId]!!.first).put("item_icon", items[itemId]!!.second).put("amount", 1).put("respawn", respawnSeconds)
            }
        }
    }

    // 收集类任务：物品够了就标为可交付，并推送 quest_completed
    private fun progressQuests(hero: Hero) = quests.filter { hero.quests[it.id] == 0 && (hero.items[it.itemId] ?: 0) >= it.need }.forEach {
        hero.quests[it.id] = 1
        socket.send(hero.userId, JSONObject().put("type", "quest_completed").put("quest", JSONObject().put("id", it.id).put("title", it.title)
            .put("submit_npc_name", npcs.first { n -> n.id == it.npcId }.name)))
    }

    private fun questJson(q: Quest, hero: Hero) = JSONObject().put("id", q.id).put("title", q.title).put("desc", q.desc).put("is_main", true)
        .put("player_status", hero.quests[q.id] ?: -1).put("can_accept", true).put("reject_reason", "")
        .put("conditions", JSONArray().put(JSONObject().put("target_name", items[q.itemId]!!.first)
            .put("progress", minOf(hero.items[q.itemId] ?: 0, q.need)).put("target", q.need)))
        .put("reward_exp", q.exp).put("reward_gold", q.gold).put("reward_items", JSONArray())

    private fun acceptQuest(id: Int, hero: Hero): JSONObject {
        val q = quests.find { it.id == id } ?: return fail("任务不存在")
        if (hero.quests.containsKey(id)) return fail("你已经接受过这个任务了")
        hero.quests[id] = 0
        progressQuests(hero)
        return ok("已接受任务「${q.title}」")
    }

    private fun submitQuest(id: Int, hero: Hero): JSONObject {
        val q = quests.find { it.id == id } ?: return fail("任务不存在")
        if (hero.quests[id] != 1) return fail("任务目标尚未完成")
        hero.items[q.itemId] = hero.items.getValue(q.itemId) - q.need
        hero.quests[id] = 2
        reward(hero, q.exp, q.gold)
        return ok("任务完成！获得经验 ${q.exp}、金币 ${q.gold}")
    }

    private fun reward(hero: Hero, exp: Int, gold: Int) {
        hero.exp += exp; hero.gold += gold
        while (hero.exp >= hero.level * 50) { hero.exp -= hero.level * 50; hero.level++ }
    }

    private fun teleport(call: ApiCall, hero: Hero): JSONObject {
        if (call.str("map") != mapName || blocked(call.int("x"), call.int("y"))) return fail("无法传送到那里")
        socket.moveTo(hero, call.int("x"), call.int("y"))
        socket.send(hero.userId, JSONObject().put("type", "self_forced_move").put("x", hero.x).put("y", hero.y))
        return ok("已传送")
    }

    private fun submitTopicItem(call: ApiCall, hero: Hero): JSONObject {
        val have = hero.items[call.int("item_id")] ?: 0
        if (have < call.int("count")) return fail("物品不足")
        hero.items[call.int("item_id")] = have - call.int("count")
        submittedTopics.getOrPut(hero.userId) { mutableSetOf() } += call.int("topic_id")
        return ok("已交出 ${items[call.int("item_id")]?.first} ×${call.int("count")}")
    }

    private fun npcStory(npcId: String, hero: Hero): JSONObject {
        if (quests.any { it.npcId == npcId && hero.quests[it.id] == 1 }) return ok().put("has_deliverable_quest", true)
        val story = stories.find { it.npcId == npcId && it.id !in hero.stories } ?: return ok().put("has_story", false)
        return ok().put("has_story", true).put("story_id", story.id).put("lines", linesJson(story))
    }

    private fun linesJson(s: Story) = JSONArray(s.lines.map { (speaker, text) ->
        val npc = npcs.find { it.id == s.npcId }!!
        JSONObject().put("speaker", speaker).put("text", text).put("portraits", JSONArray()
            .put(JSONObject().put("pos", "left").put("sprite", npc.icon).put("name", npc.name).put("is_speaker", speaker == npc.name))
            .put(JSONObject().put("pos", "right").put("sprite", "{player_icon}").put("name", "{player}").put("is_speaker", speaker == "{player}")))
    })

    private fun finishStory(call: ApiCall, hero: Hero): JSONObject {
        val story = stories.find { it.id == call.str("story_id") } ?: return fail("剧情不存在")
        if (story.battle && !call.params.containsKey("battle_won"))
            return ok().put("needs_battle", true).put("battle", JSONObject().put("story_id", story.id).put("enemy", "使魔").put("enemy_hp", 80))
        if (story.battle && call.str("battle_won") != "true") return ok().put("battle_failed", true)
        val first = hero.stories.add(story.id)
        if (first) reward(hero, story.exp, story.gold)
        return ok().put("is_first_time", first).put("result", JSONObject().put("granted_exp", if (first) story.exp else 0)
            .put("granted_gold", if (first) story.gold else 0).put("granted_items", JSONArray()))
    }

    private fun buy(call: ApiCall, hero: Hero): JSONObject {
        val item = shop.find { it.shopId == call.int("shop_id") } ?: return fail("商品不存在")
        val qty = call.int("quantity")
        return when {
            qty < 1 -> fail("购买数量不正确")
            item.stock in 0 until qty -> fail("库存不足")
            hero.gold < item.price * qty -> fail("金币不足")
            else -> {
                hero.gold -= item.price * qty
                if (item.stock > 0) item.stock -= qty
                hero.items[item.itemId] = (hero.items[item.itemId] ?: 0) + qty
                ok("购买成功：${items[item.itemId]!!.first} ×$qty").put("new_gold", hero.gold)
            }
        }
    }

    private fun ok(message: String? = null) = JSONObject().put("success", true).apply { if (message != null) put("message", message) }
    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    companion object {
        private val ACTIONS = setOf("get_my_hero", "get_map", "collect_resource", "get_npc_topics", "get_topic_detail", "accept_quest", "submit_quest",
            "get_npc_quests", "topic_teleport", "submit_topic_item", "get_npc_story", "get_story_lines", "finish_story", "get_npc_shop", "buy_shop_item", "npc_heal")
    }
}
