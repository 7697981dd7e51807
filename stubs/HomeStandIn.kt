/*
 * Stand-in for the community API's home tab, not the real server: in-memory posts with their likes
 * and topics, follows, novels, announcements and daily sign-ins. home_data computes from them the
 * recommended users (not yet followed, a new batch each call), the hot topics, today's novels and
 * the feed; a like or a follow leaves a notification for the user it concerns.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class HomeStandIn(private val app: AppApiStandIn) {
    class Post(val id: Int, val author: User, val title: String, val content: String, val topic: String, val time: String, val likes: MutableSet<Int> = mutableSetOf())
    class Novel(val id: Int, val title: String, val author: String, val category: String, val coverEmoji: String, val coverGradient: String, val summary: String, val rating: String)
    class Ann(val type: String, val community: String, val title: String, val content: String, val sender: String, val time: String)

    val posts = mutableListOf<Post>()
    val novels = mutableListOf<Novel>()
    val announcements = mutableListOf<Ann>()
    val follows = mutableSetOf<Pair<Int, Int>>() // 关注者 to 被关注者
    val signDays = mutableMapOf<Int, MutableSet<String>>()
    private val batches = mutableMapOf<Int, Int>()

    private fun now() = SimpleDateFormat("MM-dd HH:mm").format(Date())
    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date())

    fun post(author: User, title: String, content: String, topic: String) =
        Post(posts.size + 1, author, title, content, topic, now()).also { posts += it }

    fun novel(title: String, author: String, rating: String = "9.0", category: String = "奇幻", summary: String = "") =
        Novel(novels.size + 1, title, author, category, "📖", "0xFFF8B7D3|0xFFB79CF2", summary, rating).also { novels += it }

    fun announce(type: String, title: String, content: String, community: String = "", sender: String = "星尘物语官方") =
        Ann(type, community, title, content, sender, now()).also { announcements += it }

    fun like(user: User, post: Post): Boolean {
        val liked = post.likes.add(user.id) || !post.likes.remove(user.id)
        if (liked && post.author.id != user.id) app.notifications.notify(post.author, user, "friend_activity", "${user.nickname} 赞了你的帖子", post.title, post.id)
        return liked
    }

    fun follow(user: User, target: User): Boolean {
        val followed = follows.add(user.id to target.id) || !follows.remove(user.id to target.id)
        if (followed) app.notifications.notify(target, user, "friend_activity", "${user.nickname} 关注了你", "", 0)
        return followed
    }

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "home_data" -> app.ok(
            JSONObject().put("user", JSONObject().put("nickname", user.nickname).put("avatar", ""))
                .put("recommends", JSONArray(recommends(user).map { JSONObject().put("id", it.id).put("nickname", it.nickname).put("avatar", "") }))
                .put("hot_topics", JSONArray(hotTopics()))
                .put("daily_recommends", JSONArray(novels.shuffled(Random(today().hashCode())).take(6).map {
                    JSONObject().put("id", it.id).put("title", it.title).put("author", it.author).put("type", "novel").put("category", it.category)
                        .put("cover_emoji", it.coverEmoji).put("cover_gradient", it.coverGradient).put("summary", it.summary).put("rating", it.rating)
                }))
                .put("feeds", JSONArray(posts.reversed().take(20).map {
                    JSONObject().put("id", it.id).put("title", it.title).put("content", it.content).put("likes", it.likes.size).put("comments", 0)
                        .put("author", it.author.nickname).put("avatar", "").put("community", it.author.community).put("topic", it.topic)
                        .put("is_liked", user.id in it.likes).put("time", it.time)
                }))
        )
        "toggle_follow" -> {
            val target = app.users.find { it.id == call.int("target_id") }
            when {
                target == null -> app.fail("用户不存在")
                target.id == user.id -> app.fail("不能关注自己")
                else -> app.ok(JSONObject().put("followed", follow(user, target)))
            }
        }
        "toggle_like" -> {
            val post = posts.find { it.id == call.int("post_id") }
            if (post == null) app.fail("帖子不存在")
            else like(user, post).let { app.ok(JSONObject().put("liked", it).put("count", post.likes.size)) }
        }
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
