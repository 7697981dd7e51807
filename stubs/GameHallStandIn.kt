/*
 * Stand-in for the game server's hall actions, not the real server: the hall reads the RPG's heroes
 * (RpgStandIn: name, level, gold, items, equipped gear) and keeps in memory the market listings and
 * sales, the global drop feed, guides with likes and comments, team rooms with applications,
 * friends and the world chat's history (RpgSocialStandIn relays the chat itself). GameStandIn's
 * dispatcher hands it every action the RPG does not answer.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class GameHallStandIn(private val rpg: RpgStandIn) {
    class Listing(val id: Int, val seller: Int, val itemId: Int, var qty: Int, val price: Int, val time: String)
    class Sale(val seller: Int, val buyer: String, val item: String, val qty: Int, val total: Int, val fee: Int, val time: String)
    class Feed(val title: String, val icon: String, val content: String, val drops: JSONArray, val time: String)
    class Comment(val id: Int, val author: String, val content: String, val replyTo: String, val time: String, val replies: MutableList<Comment> = mutableListOf())
    class Guide(val id: Int, val author: String, val title: String, val content: String, val time: String) {
        val likes = mutableSetOf<Int>()
        val comments = mutableListOf<Comment>()
    }
    class Room(val id: Int, val leader: Int, val title: String, val desc: String, val time: String) {
        val members = mutableListOf(leader)
        val applications = mutableMapOf<Int, Int>()  // apply id → user id
    }

    // 物品类型与属性：旧剑是武器（攻击 +5），回复药水是消耗品（恢复 100 血量），其余为材料
    val itemTypes = mapOf(203 to "weapon", 201 to "consumable")
    val itemAtk = mapOf(203 to 5)
    val pageSize = 5
    val listings = mutableListOf<Listing>()
    val sales = mutableListOf<Sale>()
    val feeds = mutableListOf<Feed>()
    val guides = mutableListOf<Guide>()
    val rooms = mutableListOf<Room>()
    val friends = mutableMapOf<Int, MutableSet<Int>>()
    val chat = mutableListOf<JSONObject>()
    private var nextId = 1

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
    private fun name(uid: Int) = rpg.heroes[uid]?.name ?: "玩家"
    private fun kind(itemId: Int) = when (itemTypes[itemId]) { "weapon" -> "equip"; "consumable" -> "item"; else -> "other" }
    private fun roomOf(uid: Int) = rooms.find { uid in it.members }

    fun handle(call: ApiCall, user: User): JSONObject? {
        val hero = rpg.heroes[user.id]
        return when (call.action) {
            "get_recent_activity" -> ok().put("activities", JSONArray((listings.map {
                it.time to JSONObject().put("type", "market").put("title", "${name(it.seller)} 上架了 ${rpg.items[it.itemId]!!.first}")
                    .put("content", "${it.price} 金币 ×${it.qty}").put("icon", rpg.items[it.itemId]!!.second).put("target_id", it.id)
            } + rooms.map {
                it.time to JSONObject().put("type", "team").put("title", "${name(it.leader)} 发起了组队").put("content", it.title).put("target_id", it.id)
            }).sortedByDescending { it.first }.map { it.second.put("created_at", it.first) }))
            "get_global_feed" -> ok().put("feeds", JSONArray(feeds.reversed().map {
                JSONObject().put("type", "drop").put("title", it.title).put("icon", it.icon).put("content", it.content)
                    .put("drops_json", it.drops.toString()).put("time_text", it.time)
            }))
            "get_market_items" -> {
                val found = listings.filter { (call.str("q").isEmpty() || call.str("q") in rpg.items[it.itemId]!!.first) && (call.str("type").isEmpty() || call.str("type") == kind(it.itemId)) }
                ok().put("total_pages", maxOf(1, (found.size + pageSize - 1) / pageSize)).put("items", JSONArray(found.reversed().drop((call.int("page") - 1) * pageSize).take(pageSize).map {
                    JSONObject().put("id", it.id).put("item_id", it.itemId).put("item_name", rpg.items[it.itemId]!!.first).put("item_icon", rpg.items[it.itemId]!!.second)
                        .put("price", it.price).put("quantity", it.qty).put("seller_nickname", name(it.seller)).put("seller_user_id", it.seller)
                        .put("type", itemTypes[it.itemId] ?: "material").put("atk_bonus", itemAtk[it.itemId] ?: 0)
                }))
            }
            "get_guides" -> ok().put("total_pages", maxOf(1, (guides.size + pageSize - 1) / pageSize))
                .put("guides", JSONArray(guides.reversed().drop((call.int("page") - 1) * pageSize).take(pageSize).map { guideJson(it, user) }))
            "get_guide_detail" -> guides.find { it.id == call.int("guide_id") }?.let { g ->
                ok().put("guide", guideJson(g, user)).put("comment_total_pages", maxOf(1, (g.comments.size + pageSize - 1) / pageSize))
                    .put("comments", JSONArray(g.comments.drop((call.int("comment_page") - 1) * pageSize).take(pageSize).map { c ->
                        commentJson(c).put("replies", JSONArray(c.replies.map { commentJson(it) }))
                    }))
            } ?: fail("攻略不存在")
            "get_team_recruitments" -> ok().put("rooms", JSONArray(rooms.map {
                JSONObject().put("id", it.id).put("leader_name", name(it.leader)).put("current_count", it.members.size)
                    .put("status", if (it.members.size >= 4) 1 else 0).put("title", it.title).put("description", it.desc)
            }))
            "get_chat_history" -> ok().put("messages", JSONArray(chat.filter { it.optString("channel") == call.str("channel") }))
            else -> if (hero == null) null else signedIn(call, user, hero)
        }
    }

    // 需要角色的操作
    private fun signedIn(call: ApiCall, user: User, hero: RpgStandIn.Hero): JSONObject? = when (call.action) {
        "get_inventory" -> ok().put("inventory", JSONObject().apply {
            listOf("equip", "item", "other").forEach { put(it, JSONArray()) }
            hero.items.filter { it.value > 0 }.forEach { (id, qty) ->
                val (name, icon) = rpg.items[id]!!
                getJSONArray(kind(id)).put(JSONObject().put("inventory_id", id).put("id", id).put("name", name).put("icon", icon).put("quantity", qty)
                    .put("equipped", id in hero.equipped).put("slot", "weapon").put("atk", itemAtk[id] ?: 0).put("type", "heal").put("value", 100))
            }
        })
        "use_item" -> if (kind(call.int("inventory_id")) != "item" || (hero.items[call.int("inventory_id")] ?: 0) < 1) fail("该物品无法使用") else {
            hero.items[call.int("inventory_id")] = hero.items.getValue(call.int("inventory_id")) - 1
            hero.hp = minOf(hero.maxHp, hero.hp + 100)
            ok()
        }
        "equip_item", "unequip_item" -> if (kind(call.int("inventory_id")) != "equip" || (hero.items[call.int("inventory_id")] ?: 0) < 1) fail("该物品无法装备") else {
            if (call.action == "equip_item") hero.equipped += call.int("inventory_id") else hero.equipped -= call.int("inventory_id")
            ok()
        }
        "buy_market_item" -> buy(call, hero)
        "list_item" -> {
            val id = call.int("inventory_id"); val qty = call.int("quantity")
            when {
                qty < 1 || (hero.items[id] ?: 0) - (if (id in hero.equipped) 1 else 0) < qty -> fail("物品数量不足")
                call.int("price") < 1 -> fail("请填写正确的价格")
                else -> {
                    hero.items[id] = hero.items.getValue(id) - qty
                    listings += Listing(nextId++, user.id, id, qty, call.int("price"), now())
                    ok("🎉 物品已成功上架！")
                }
            }
        }
        "get_my_market_items" -> ok().put("items", JSONArray(listings.filter { it.seller == user.id }.map {
            JSONObject().put("id", it.id).put("item_name", rpg.items[it.itemId]!!.first).put("item_icon", rpg.items[it.itemId]!!.second).put("price", it.price).put("quantity", it.qty)
        }))
        "get_my_market_history" -> ok().put("logs", JSONArray(sales.filter { it.seller == user.id }.reversed().map {
            JSONObject().put("buyer_nickname", it.buyer).put("item_name", it.item).put("quantity", it.qty).put("total_price", it.total)
                .put("fee", it.fee).put("net_income", it.total - it.fee).put("created_at", it.time)
        }))
        "cancel_market_item" -> listings.find { it.id == call.int("market_id") && it.seller == user.id }?.let {
            listings -= it
            hero.items[it.itemId] = (hero.items[it.itemId] ?: 0) + it.qty
            ok("🎉 下架成功，物品已退回背包！")
        } ?: fail("寄售不存在")
        "toggle_guide_like" -> guides.find { it.id == call.int("guide_id") }?.let {
            if (!it.likes.remove(user.id)) it.likes += user.id
            ok().put("liked", user.id in it.likes).put("like_count", it.likes.size)
        } ?: fail("攻略不存在")
        "create_guide" -> if (call.str("title").isBlank() || call.str("content").isBlank()) fail("标题和内容不能为空") else {
            guides += Guide(nextId++, hero.name, call.str("title"), call.str("content"), now())
            ok("🎉 攻略发布成功！")
        }
        "create_guide_comment" -> guides.find { it.id == call.int("guide_id") }?.let { g ->
            val c = Comment(nextId++, hero.name, call.str("content"), call.str("reply_to_nickname"), now())
            val parent = g.comments.find { it.id == call.int("parent_id") }
            when {
                call.str("content").isBlank() -> fail("评论不能为空")
                parent != null -> ok().also { parent.replies += c }
                else -> ok().also { g.comments += c }
            }
        } ?: fail("攻略不存在")
        "create_team_recruitment" -> if (roomOf(user.id) != null) fail("你已经在队伍中了") else {
            rooms += Room(nextId++, user.id, call.str("title"), call.str("desc"), now())
            ok("队伍创建成功！")
        }
        "apply_team_recruitment" -> rooms.find { it.id == call.int("room_id") }?.let {
            when {
                roomOf(user.id) != null -> fail("你已经在队伍中了")
                it.members.size >= 4 -> fail("队伍已满")
                user.id in it.applications.values -> fail("已经申请过了，请等待队长审核")
                else -> ok("申请已发送，等待队长审核").also { _ -> it.applications[nextId++] = user.id }
            }
        } ?: fail("队伍不存在")
        "get_my_team_status" -> roomOf(user.id)?.let { r ->
            ok().put("in_team", true).put("is_leader", r.leader == user.id)
                .put("members", JSONArray(r.members.map { JSONObject().put("member_id", it).put("party_leader_id", r.leader).put("nickname", name(it)) }))
                .put("pending_applications", JSONArray(r.applications.map { (id, uid) -> JSONObject().put("id", id).put("applicant_name", name(uid)) }))
        } ?: ok().put("in_team", false)
        "process_team_application" -> rooms.find { it.leader == user.id && call.int("apply_id") in it.applications }?.let {
            val uid = it.applications.remove(call.int("apply_id"))!!
            when {
                call.int("accept") != 1 -> ok("已拒绝申请")
                roomOf(uid) != null -> fail("对方已加入其他队伍")
                it.members.size >= 4 -> fail("队伍已满")
                else -> ok("已同意入队").also { _ -> it.members += uid }
            }
        } ?: fail("申请不存在")
        "get_friends" -> ok().put("friends", JSONArray(friends[user.id].orEmpty().mapNotNull { rpg.heroes[it] }.map {
            JSONObject().put("nickname", it.name).put("level", it.level).put("hp", it.hp).put("maxHp", it.maxHp).put("mp", it.mp).put("maxMp", it.maxMp)
                .put("online", it.userId in rpg.socket.sockets)
        }))
        else -> null
    }

    private fun buy(call: ApiCall, hero: RpgStandIn.Hero): JSONObject {
        val l = listings.find { it.id == call.int("market_id") } ?: return fail("商品已下架")
        val qty = call.int("buy_quantity")
        return when {
            l.seller == hero.userId -> fail("不能购买自己寄售的物品")
            qty < 1 || qty > l.qty -> fail("购买数量不正确")
            hero.gold < l.price * qty -> fail("金币不足")
            else -> {
                val fee = l.price * qty / 20
                hero.gold -= l.price * qty
                rpg.heroes[l.seller]?.let { it.gold += l.price * qty - fee }
                hero.items[l.itemId] = (hero.items[l.itemId] ?: 0) + qty
                l.qty -= qty
                if (l.qty == 0) listings -= l
                sales += Sale(l.seller, hero.name, rpg.items[l.itemId]!!.first, qty, l.price * qty, fee, now())
                ok("🎉 购买成功，物品已放入背包！")
            }
        }
    }

    // 世界频道：记下历史；转发由 RpgSocialStandIn 的聊天来做
    @Synchronized
    fun onSocketMessage(ws: WebSocket, text: String) {
        val json = JSONObject(text)
        if (json.optString("action") != "chat") return
        val uid = rpg.socket.sockets.entries.find { it.value == ws }?.key ?: return
        val msg = JSONObject().put("type", "chat_message").put("channel", json.optString("channel", "world")).put("nickname", name(uid))
            .put("text", json.optString("text")).put("time", now().takeLast(5))
        chat += msg
    }

    private fun guideJson(g: Guide, user: User) = JSONObject().put("id", g.id).put("title", g.title).put("author_name", g.author).put("created_at", g.time)
        .put("like_count", g.likes.size).put("comment_count", g.comments.size + g.comments.sumOf { it.replies.size }).put("is_liked", if (user.id in g.likes) 1 else 0).put("content", g.content)

    private fun commentJson(c: Comment) = JSONObject().put("id", c.id).put("nickname", c.author).put("content", c.content).put("created_at", c.time).put("reply_to_nickname", c.replyTo)

    private fun ok(message: String? = null) = JSONObject().put("success", true).apply { if (message != null) put("message", message) }
    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)
}
