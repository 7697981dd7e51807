/*
 * Stand-in for the community API's CLANNAD dango (团子) page, not the real server: in-memory
 * characters with popularity (a character's starlight is lit at 100), dango posts by character and
 * type (a create_post whose community is a dango type, kept in the community store, with likes), and
 * each user's kitchen: three free syntheses a day and then one of each chosen owned material, the
 * dangos made (stacked by recipe) that feed a character for popularity, and the starlight reward (one
 * of each material, once per character). Answers are computed from what was stored.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ClDangoStandIn(private val app: AppApiStandIn) {
    class Char(val id: Int, val name: String, val emoji: String, val quote: String, var pop: Double)
    class Mat(val key: String, val name: String, val emoji: String, val category: String, val gain: Double)
    class Dango(val id: Int, val recipe: String, val emoji: String, val gain: Double, var qty: Int)
    class Kitchen {
        var day = ""
        var made = 0 // 今天做了几串：前三串免费
        val mats = mutableMapOf<String, Int>()
        val bag = mutableListOf<Dango>()
        val claimed = mutableSetOf<Int>()
    }

    val chars = listOf(
        Char(1, "古河渚", "🍡", "大家一起吃团子吧！", 40.0), Char(2, "藤林杏", "📖", "才、才不是特意给你留的！", 30.0),
        Char(3, "一之濑琴美", "🎻", "你好，我是一之濑琴美。", 20.0), Char(4, "伊吹风子", "⭐", "这是海星！", 10.0),
    )
    val mats = listOf(
        Mat("mochi", "糯米粉", "🍚", "面粉", 1.0), Mat("yomogi", "艾草粉", "🌿", "面粉", 1.5),
        Mat("azuki", "红豆", "🫘", "馅料", 1.0), Mat("sesame", "芝麻", "⚫", "馅料", 1.5),
        Mat("sakura", "樱花", "🌸", "口味", 0.5), Mat("matcha", "抹茶", "🍵", "口味", 1.0),
    )
    val types = listOf("团子影院", "图游记录")
    val postChars = mutableMapOf<Int, Int>() // 帖子 id → 角色 id
    val kitchens = mutableMapOf<Int, Kitchen>()
    private var lastDangoId = 0
    private val pageSize = 10

    fun kitchen(user: User) = kitchens.getOrPut(user.id) { Kitchen() }.also { if (it.day != today()) { it.day = today(); it.made = 0 } }

    fun addPost(author: User, charId: Int, type: String, title: String, content: String, images: List<String> = emptyList()) =
        app.community.addPost(author, title, content, type, "", images).also { postChars[it.id] = charId }

    fun addDango(user: User, recipe: String, gain: Double, qty: Int = 1) = Dango(++lastDangoId, recipe, "🍡", gain, qty).also { kitchen(user).bag += it }

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "cl_dango_chars" -> app.ok(JSONObject().put("chars", JSONArray(chars.sortedByDescending { it.pop }.map { c ->
            JSONObject().put("id", c.id.toString()).put("name", c.name).put("emoji", c.emoji).put("pop", c.pop.toInt()).put("quote", c.quote).put("avatar", "")
        })))
        "cl_dango_posts" -> {
            val all = app.community.posts.filter { postChars[it.id] == call.int("char_id") && (call.str("filter") == "全部" || it.community == call.str("filter")) }.reversed()
            val page = call.int("page").coerceAtLeast(1)
            app.ok(JSONObject().put("posts", JSONArray(all.drop((page - 1) * pageSize).take(pageSize).map { app.community.postJson(it, user) }))
                .put("has_more", all.size > page * pageSize))
        }
        "create_post" -> if (call.str("community") !in types) null else when {
            chars.none { it.id == call.int("character_id") } -> app.fail("角色不存在")
            call.str("content").isBlank() -> app.fail("内容不能为空")
            else -> {
                val images = call.files.keys.sorted().map { app.saveFile(call.files.getValue(it), "jpg") }
                val p = addPost(user, call.int("character_id"), call.str("community"), call.str("title"), call.str("content"), images)
                app.ok(JSONObject().put("id", p.id)).put("message", "发布成功")
            }
        }
        "cl_dango_toggle_like" -> app.community.posts.find { it.id == call.int("post_id") && it.id in postChars }?.let { p ->
            app.community.toggleLike(user, p)
            app.ok(JSONObject().put("liked", user.id in p.likes).put("count", p.likes.size))
        } ?: app.fail("帖子不存在")
        "cl_dango_materials" -> app.ok(JSONObject().put("materials", JSONArray(mats.map { m ->
            JSONObject().put("key", m.key).put("name", m.name).put("emoji", m.emoji).put("category", m.category)
        })))
        "cl_dango_bag" -> kitchen(user).let { k ->
            app.ok(JSONObject().put("items", JSONArray(k.bag.map { JSONObject().put("id", it.id).put("emoji", it.emoji).put("gain", it.gain).put("qty", it.qty) }))
                .put("free_remaining", (3 - k.made).coerceAtLeast(0)).put("today_drop", k.made)
                .put("materials", JSONArray(k.mats.filter { it.value > 0 }.map { (key, qty) -> JSONObject().put("key", key).put("qty", qty) })))
        }
        "cl_dango_synthesize" -> kitchen(user).let { k ->
            val picked = listOf("flour" to "面粉", "filling" to "馅料", "flavor" to "口味").map { (part, cat) -> mats.find { it.key == call.str(part) && it.category == cat } }
            when {
                picked.any { it == null } -> app.fail("面粉、馅料和口味各选一样吧")
                k.made >= 3 && picked.any { (k.mats[it!!.key] ?: 0) == 0 } -> app.fail("今天的免费次数用完了，材料也不够哦")
                else -> {
                    val ms = picked.map { it!! }
                    if (k.made >= 3) ms.forEach { k.mats[it.key] = k.mats.getValue(it.key) - 1 }
                    k.made++
                    val recipe = ms.joinToString("+") { it.key }
                    (k.bag.find { it.recipe == recipe } ?: Dango(++lastDangoId, recipe, ms[2].emoji, ms.sumOf { it.gain }, 0).also { k.bag += it }).qty++
                    app.ok(JSONObject()).put("message", "${ms[2].name}${ms[1].name}团子出炉啦")
                }
            }
        }
        "cl_dango_feed" -> kitchen(user).let { k ->
            val c = chars.find { it.id == call.int("char_id") }
            val d = k.bag.find { it.id == call.int("item_id") }
            when {
                c == null -> app.fail("角色不存在")
                d == null -> app.fail("背包里没有这串团子")
                else -> {
                    if (--d.qty == 0) k.bag -= d
                    c.pop += d.gain
                    app.ok(JSONObject()).put("message", "${c.name}吃得很开心，人气 +${d.gain}")
                }
            }
        }
        "cl_starlight_status" -> app.ok(JSONObject().put("lit", JSONArray(chars.filter { it.pop >= 100 }.map { it.id.toString() }))
            .put("claimed", call.int("slug") in kitchen(user).claimed))
        "cl_claim_starlight" -> kitchen(user).let { k ->
            val c = chars.find { it.id == call.int("slug") }
            when {
                c == null -> app.fail("角色不存在")
                c.pop < 100 -> app.fail("${c.name}的星光还没点亮")
                c.id in k.claimed -> app.fail("已经领过啦")
                else -> {
                    k.claimed += c.id
                    mats.forEach { k.mats[it.key] = (k.mats[it.key] ?: 0) + 1 }
                    app.ok(JSONObject()).put("message", "领取成功，每样材料各得一份")
                }
            }
        }
        else -> null
    }

    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date())
}
