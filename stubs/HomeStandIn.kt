/*
 * Stand-in for the community API's home tab, not the real server: announcements and daily sign-ins,
 * and home_data computed from the other parts' stores (the community's posts, the library's novels,
 * the follows): recommended users (not yet followed, a new batch each call), the hot topics, today's
 * novels and the feed.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class HomeStandIn(private val app: AppApiStandIn) {
    class Ann(val type: String, val community: String, val title: String, val content: String, val sender: String, val time: String)

    val announcements = mutableListOf<Ann>()
    private val posts get() = app.community.posts
    val novels get() = app.novels.novels
    val follows get() = app.me.follows
    val signDays = mutableMapOf<Int, MutableSet<String>>()
    private val batches = mutableMapOf<Int, Int>()

    private fun now() = SimpleDateFormat("MM-dd HH:mm").format(Date())
    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date())

    fun post(author: User, title: String, content: String, topic: String) = app.community.addPost(author, title, content, topic = topic)

    fun announce(type: String, title: String, content: String, community: String = "", sender: String = "星尘物语官方") =
        Ann(type, community, title, content, sender, now()).also { announcements += it }

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "home_data" -> app.ok(
            JSONObject().put("user", JSONObject().put("nickname", user.nickname).put("avatar", ""))
                .put("recommends", JSONArray(recommends(user).map { JSONObject().put("id", it.id).put("nickname", it.nickname).put("avatar", "") }))
                .put("hot_topics", JSONArray(hotTopics()))
                .put("daily_recommends", JSONArray(novels.shuffled(Random(today().hashCode())).take(6).map {
                    JSONObject().put("id", it.id).put("title", it.title).put("author", it.author).put("type", it.type).put("category", it.category)
                        .put("cover_emoji", it.emoji).put("cover_gradient", it.gradient).put("summary", it.description).put("rating", "%.1f".format(it.rating))
                }))
                .put("feeds", JSONArray(posts.reversed().take(20).map {
                    JSONObject().put("id", it.id).put("title", it.title).put("content", it.content).put("likes", it.likes.size).put("comments", 0)
                        .put("author", it.author.nickname).put("avatar", "").put("community", it.author.community).put("topic", it.topic)
                        .put("is_liked", user.id in it.likes).put("time", it.time)
                }))
        )
        "get_announcements" -> app.ok(JSONArray(announcements.reversed()
            .filter { it.type == call.str("type") && (it.type != "community" || it.community == user.community) }
            .map { JSONObject().put("type", it.type).put("title", it.title).put("content", it.content).put("sender", it.sender).put("time", it.time) }))
        "app_get_sign_status" -> {
            val days = signDays[user.id].orEmpty()
            app.ok(JSONObject().put("signed_today", today() in days).put("days", days.size).put("points", days.size * 10))
        }
        "app_do_sign" -> {
            val days = signDays.getOrPut(user.id) { mutableSetOf() }
            if (!days.add(today())) app.fail("今天已经签到过了")
            else app.ok(JSONObject().put("points", 10).put("total_points", days.size * 10).put("days", days.size))
        }
        "global_search" -> {
            val keyword = call.str("keyword").trim()
            if (keyword.isEmpty()) app.fail("请输入搜索内容")
            else app.ok(JSONObject()
                .put("users", JSONArray(app.users.filter { keyword in it.nickname }.map { JSONObject().put("id", it.id).put("nickname", it.nickname) }))
                .put("posts", JSONArray(posts.filter { keyword in it.title || keyword in it.content }.map { JSONObject().put("id", it.id).put("title", it.title).put("source_type", "posts") }))
                .put("novels", JSONArray(novels.filter { keyword in it.title || keyword in it.author }.map { JSONObject().put("id", it.id).put("title", it.title) })))
        }
        else -> null
    }

    // 同好推荐：还没关注的其他用户，每次请求换下一批（每批三人）
    private fun recommends(user: User): List<User> {
        val candidates = app.users.filter { it.id != user.id && (user.id to it.id) !in follows }
        val batch = batches.merge(user.id, 1, Int::plus)!! - 1
        return List(minOf(3, candidates.size)) { candidates[(batch * 3 + it) % candidates.size] }
    }

    // 热门话题：按帖子数和点赞数排序，每个话题带一篇随机的帖子
    private fun hotTopics() = posts.filter { it.topic.isNotEmpty() }.groupBy { it.topic }.entries
        .sortedByDescending { (_, list) -> list.size + list.sumOf { it.likes.size } }.take(8)
        .map { (topic, list) -> JSONObject().put("id", list.random().id).put("title", topic).put("source_type", "posts") }
}
