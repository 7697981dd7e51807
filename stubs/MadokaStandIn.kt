/*
 * Stand-in for the 魔法少女小圆 (Madoka) community's actions, not the real server: the community's
 * feed (its posts are kept in the community store), and the arena board's entries by category with
 * likes, images (kept in the stand-in's file store) and the board's counts; the characters, their
 * message boards and posts (a create_post with a character_id, kept in the community store), with
 * heat computed from those; the CP pairs (placed on a spiral by creation order) with likes, heat and
 * messages, created and deleted by their owner. Lists are newest first, or most liked first for
 * sort_type=hot, paged by page and limit.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class MadokaStandIn(private val app: AppApiStandIn) {
    class BattlePost(val id: Int, val author: User, val category: String, val title: String, val content: String, val images: List<String>, val time: String) {
        val likes = mutableSetOf<Int>()
    }

    class Character(val id: Int, val name: String, val title: String, val type: String, val emoji: String, val c1: Long, val c2: Long)
    class CharMessage(val charId: Int, val author: User, val content: String, val time: String)
    class Cp(val id: Int, val owner: User, val name: String, val char1: String, val char2: String, val quote: String) {
        val likes = mutableSetOf<Int>()
    }
    class CpMessage(val cpId: Int, val author: User, val content: String, val time: String)

    val battlePosts = mutableListOf<BattlePost>()
    val characters = listOf(
        Character(1, "鹿目圆", "温柔的魔法少女", "magical", "🌸", 0xFFFFC8DE, 0xFFFF8FB8),
        Character(2, "晓美焰", "时间的旅人", "magical", "🖤", 0xFFB9A7E8, 0xFF6B4FA0),
        Character(3, "美树沙耶香", "正义的骑士", "magical", "🎵", 0xFFA8D8FF, 0xFF5B9BEA),
        Character(4, "佐仓杏子", "红色的枪兵", "magical", "🍎", 0xFFFFB3A8, 0xFFE8554E),
        Character(5, "巴麻美", "可靠的前辈", "magical", "🫖", 0xFFFFE3A0, 0xFFF0B43C),
        Character(6, "夏洛特", "点心魔女", "witch", "🍰", 0xFFFFD1E3, 0xFFB98AE0),
        Character(7, "丘比", "孵化者", "other", "🐱", 0xFFF2F2F2, 0xFFD8D0E8),
    )
    val charMessages = mutableListOf<CharMessage>()
    val charPosts = mutableMapOf<Int, Int>() // 帖子 id → 角色 id
    val cps = mutableListOf<Cp>()
    val cpMessages = mutableListOf<CpMessage>()
    private var lastCpId = 0
    private val categories = listOf("攻略", "擂台", "晒卡", "闲聊")

    fun addBattlePost(author: User, category: String, title: String, content: String, images: List<String> = emptyList()) =
        BattlePost(battlePosts.size + 1, author, category, title, content, images, now()).also { battlePosts += it }

    fun addCp(owner: User, name: String, char1: String, char2: String, quote: String) = Cp(++lastCpId, owner, name, char1, char2, quote).also { cps += it }

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "madoka_feed" -> {
            val all = bySort(call, app.community.posts.filter { it.community == "madoka" }.reversed()) { it.likes.size }
            paged(call, all) { app.community.postJson(it, user) }
        }
        "madoka_battle_list" -> {
            val all = battlePosts.filter { call.str("category") == "全部" || it.category == call.str("category") }.reversed().let { bySort(call, it) { p -> p.likes.size } }
            paged(call, all) { battleJson(it, user) }.apply {
                getJSONObject("data").put("total_posts", battlePosts.size).put("guide_posts", battlePosts.count { it.category == "攻略" })
                    .put("active_players", battlePosts.map { it.author.id }.distinct().size)
            }
        }
        "madoka_battle_toggle_like" -> battlePosts.find { it.id == call.int("post_id") }?.let { p ->
            if (!p.likes.remove(user.id)) p.likes += user.id
            app.ok(JSONObject().put("liked", user.id in p.likes).put("count", p.likes.size))
        } ?: app.fail("帖子不存在")
        "madoka_battle_create" -> when {
            call.str("title").isBlank() || call.str("content").isBlank() -> app.fail("标题和内容不能为空")
            call.str("category") !in categories -> app.fail("请选择分类")
            else -> {
                val images = call.files.keys.sorted().map { app.saveFile(call.files.getValue(it), "jpg") }
                val p = addBattlePost(user, call.str("category"), call.str("title"), call.str("content"), images)
                app.ok(JSONObject().put("id", p.id)).put("message", "发布成功")
            }
        }
        "madoka_characters" -> app.ok(JSONObject().put("characters", JSONArray(characters.map { c ->
            JSONObject().put("id", c.id.toString()).put("name", c.name).put("title", c.title).put("type", c.type).put("emoji", c.emoji)
                .put("c1", c.c1).put("c2", c.c2).put("heat", heat(c)).put("posts", postsOf(c.id).size).put("messages", charMessages.count { it.charId == c.id })
        })))
        "madoka_char_messages" -> paged(call, charMessages.filter { it.charId == call.int("character_id") }.reversed(), "messages") {
            JSONObject().put("user", it.author.nickname).put("content", it.content).put("time", it.time).put("avatar", app.me.profiles[it.author.id]?.avatar ?: "")
        }
        "madoka_add_message" -> when {
            characters.none { it.id == call.int("character_id") } -> app.fail("角色不存在")
            call.str("content").isBlank() -> app.fail("留言不能为空")
            else -> {
                charMessages += CharMessage(call.int("character_id"), user, call.str("content"), now())
                app.ok(JSONObject()).put("message", "留言成功")
            }
        }
        "madoka_char_posts" -> paged(call, postsOf(call.int("character_id")).reversed()) { p ->
            app.community.postJson(p, user).put("user", p.author.nickname)
        }
        // 角色专属投稿：帖子存进社区的帖子库，这里只记它属于哪个角色
        "create_post" -> if (call.str("character_id").isEmpty()) null else when {
            characters.none { it.id == call.int("character_id") } -> app.fail("角色不存在")
            call.str("content").isBlank() -> app.fail("内容不能为空")
            else -> {
                val images = call.files.keys.sorted().map { app.saveFile(call.files.getValue(it), "jpg") }
                val p = app.community.addPost(user, call.str("title"), call.str("content"), call.str("community"), call.str("topic"), images)
                charPosts[p.id] = call.int("character_id")
                app.ok(JSONObject().put("id", p.id)).put("message", "发布成功")
            }
        }
        "madoka_cp_list" -> app.ok(JSONObject().put("cps", JSONArray(cps.mapIndexed { i, cp ->
            // 按创建顺序排在一条螺线上（单位 dp，原点为星图中心）
            val angle = i * 2.4
            val r = if (i == 0) 0.0 else 110.0 + 40 * i
            JSONObject().put("id", cp.id.toString()).put("char1_id", cp.char1).put("char2_id", cp.char2).put("name", cp.name).put("quote", cp.quote)
                .put("x", r * Math.cos(angle)).put("y", r * Math.sin(angle)).put("is_mine", cp.owner.id == user.id)
                .put("like_count", cp.likes.size).put("heat", cpHeat(cp)).put("is_liked", user.id in cp.likes)
        })))
        "madoka_cp_toggle_like" -> cps.find { it.id == call.int("cp_id") }?.let { cp ->
            if (!cp.likes.remove(user.id)) cp.likes += user.id
            app.ok(JSONObject().put("liked", user.id in cp.likes).put("like_count", cp.likes.size).put("heat", cpHeat(cp)))
        } ?: app.fail("这颗星已经消散了")
        "madoka_cp_messages" -> paged(call, cpMessages.filter { it.cpId == call.int("cp_id") }.reversed(), "messages") { m ->
            val owner = cps.find { it.id == m.cpId }?.owner
            JSONObject().put("name", m.author.nickname).put("badge", if (owner?.id == m.author.id) "织星人" else "观星者").put("content", m.content).put("time", m.time)
                .put("avatar", app.me.profiles[m.author.id]?.avatar ?: "")
        }
        "madoka_cp_create" -> when {
            call.str("name").isBlank() -> app.fail("给这颗星起个名字吧")
            call.str("char1_id") == call.str("char2_id") -> app.fail("双星需要两位不同的角色")
            else -> {
                addCp(user, call.str("name").trim(), call.str("char1_id"), call.str("char2_id"), call.str("quote"))
                app.ok(JSONObject()).put("message", "✦ 新星已织入星图！")
            }
        }
        "madoka_cp_delete" -> cps.find { it.id == call.int("cp_id") }?.let { cp ->
            if (cp.owner.id != user.id) app.fail("只能删除自己织的星") else {
                cps -= cp
                cpMessages.removeAll { it.cpId == cp.id }
                app.ok(JSONObject()).put("message", "这颗星已消散")
            }
        } ?: app.fail("这颗星已经消散了")
        else -> null
    }

    private fun postsOf(charId: Int) = app.community.posts.filter { charPosts[it.id] == charId }

    // 角色热度：每条投稿 0.6，每条留言 0.2
    private fun heat(c: Character) = postsOf(c.id).size * 0.6 + charMessages.count { it.charId == c.id } * 0.2

    // CP 热度：每个赞 10，每条留言 2
    private fun cpHeat(cp: Cp) = cp.likes.size * 10 + cpMessages.count { it.cpId == cp.id } * 2

    // sort_type=hot 时按点赞数从多到少
    private fun <T> bySort(call: ApiCall, l: List<T>, likes: (T) -> Int) = if (call.str("sort_type") == "hot") l.sortedByDescending(likes) else l

    private fun now() = SimpleDateFormat("MM-dd HH:mm").format(Date())

    private fun battleJson(p: BattlePost, user: User) = JSONObject().put("id", p.id).put("title", p.title).put("content", p.content)
        .put("author", p.author.nickname).put("avatar", "").put("time", p.time).put("topic", p.category)
        .put("likes", p.likes.size).put("is_liked", user.id in p.likes).put("images", JSONArray(p.images))

    // 按 page、limit 取一页，has_more 说明后面还有没有
    private fun <T> paged(call: ApiCall, all: List<T>, key: String = "posts", json: (T) -> JSONObject): JSONObject {
        val page = call.int("page").coerceAtLeast(1)
        val limit = call.int("limit").takeIf { it > 0 } ?: 10
        return app.ok(JSONObject().put(key, JSONArray(all.drop((page - 1) * limit).take(limit).map(json))).put("has_more", all.size > page * limit))
    }
}
