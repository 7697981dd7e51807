/*
 * Stand-in for the community API's feed, not the real server: in-memory posts by community and
 * topic (newest first, or most liked first for sort=hot), likes and favourites per user, comments
 * with replies (a reply to a reply joins the thread of its main comment and names whom it answers),
 * published posts with their images (kept in the stand-in's file store), the community avatars, and
 * each user's favourites (posts and bookshelf novels), works (own posts, and novels under the user's
 * nickname) and comments, paged; one post by its id.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class CommunityStandIn(private val app: AppApiStandIn) {
    class Post(val id: Int, val author: User, val community: String, val topic: String, val title: String, val content: String, val images: List<String>, val time: String) {
        val likes = mutableSetOf<Int>()
        val favorites = mutableSetOf<Int>()
    }
    class Comment(val id: Int, val postId: Int, val sourceType: String, val author: User, val rootId: Int, val replyTo: String, val content: String, val time: String)

    val posts = mutableListOf<Post>()
    val comments = mutableListOf<Comment>()
    val avatars = mutableMapOf<String, String>()
    private val pageSize = 10

    fun addPost(author: User, title: String, content: String, community: String = author.community, topic: String = "", images: List<String> = emptyList()) =
        Post(posts.size + 1, author, community, topic, title, content, images, now()).also { posts += it }

    fun addComment(author: User, postId: Int, content: String, parentId: Int = 0, sourceType: String = "posts"): Comment {
        val parent = comments.find { it.id == parentId }
        val rootId = parent?.let { if (it.rootId == 0) it.id else it.rootId } ?: 0
        val replyTo = if (parent != null && parent.rootId != 0) parent.author.nickname else ""
        return Comment(comments.size + 1, postId, sourceType, author, rootId, replyTo, content, now()).also { comments += it }
    }

    // 点赞或取消；点赞时通知作者
    fun toggleLike(user: User, p: Post) {
        if (!p.likes.remove(user.id)) p.likes += user.id
        if (user.id in p.likes && p.author.id != user.id) app.notifications.notify(p.author, user, "friend_activity", "${user.nickname} 赞了你的帖子", p.title, p.id)
    }

    fun avatarsReply() = app.ok(JSONObject().put("avatars", JSONObject(avatars as Map<*, *>)))

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "get_community_topics" -> {
            val topics = posts.filter { call.str("community") == "all" || it.community == call.str("community") }.map { it.topic }.filter { it.isNotEmpty() }.distinct()
            app.ok(JSONObject().put("topics", JSONArray(topics)))
        }
        "get_community_feed" -> {
            val all = posts.filter { (call.str("community") == "all" || it.community == call.str("community")) && (call.str("topic").isEmpty() || it.topic == call.str("topic")) }.reversed().let { l -> if (call.str("sort") == "hot") l.sortedByDescending { it.likes.size } else l }
            val page = all.drop((call.int("page").coerceAtLeast(1) - 1) * pageSize).take(pageSize)
            app.ok(JSONObject().put("posts", JSONArray(page.map { postJson(it, user) })).put("has_more", all.size > call.int("page").coerceAtLeast(1) * pageSize).put("per_page", pageSize))
        }
        // 按 id 取一篇帖子：社区、角色与团子的帖子都在这里
        "get_post_detail" -> if (call.str("source_type") !in listOf("posts", "character", "dango")) app.fail("帖子不存在")
            else post(call) { p -> app.ok(JSONObject().put("post", postJson(p, user))) }
        "toggle_like" -> post(call) { p ->
            toggleLike(user, p)
            app.ok(JSONObject().put("liked", user.id in p.likes).put("count", p.likes.size))
        }
        "toggle_favorite" -> post(call) { p ->
            if (!p.favorites.remove(user.id)) p.favorites += user.id
            app.ok(JSONObject().put("favorited", user.id in p.favorites))
        }
        "get_my_favorites" -> paged(call, posts.filter { user.id in it.favorites }.reversed().map { JSONObject().put("id", it.id).put("type", "post").put("title", it.title.ifEmpty { it.content }) } +
            app.novels.novels.filter { it.id in app.novels.shelves[user.id].orEmpty() }.map { JSONObject().put("id", it.id).put("type", "novel").put("title", it.title) })
        "get_my_works" -> paged(call, posts.filter { it.author.id == user.id }.reversed().map { JSONObject().put("id", it.id).put("source_type", "dynamic").put("title", it.title.ifEmpty { it.content }).put("time", it.time) } +
            app.novels.novels.filter { it.author == user.nickname }.map { JSONObject().put("id", it.id).put("source_type", it.type).put("title", it.title).put("time", "") })
        "get_my_comments" -> paged(call, comments.filter { it.author.id == user.id }.reversed().map { c ->
            JSONObject().put("content", c.content).put("post_title", posts.find { it.id == c.postId }?.title).put("time", c.time).put("source_type", c.sourceType).put("target_id", c.postId)
        })
        "get_post_comments" -> {
            val list = comments.filter { it.postId == call.int("post_id") && it.rootId == call.int("parent_id") }
            val size = call.int("page_size").takeIf { it > 0 } ?: pageSize
            val page = call.int("page").coerceAtLeast(1)
            val data = JSONObject().put("total", list.size).put("has_more", list.size > page * size)
            app.ok(data.put("comments", JSONArray(list.drop((page - 1) * size).take(size).map { commentJson(it) })))
        }
        "add_post_comment" -> when {
            call.str("content").isBlank() -> app.fail("评论不能为空")
            call.int("parent_id") != 0 && comments.none { it.id == call.int("parent_id") } -> app.fail("评论不存在")
            else -> {
                addComment(user, call.int("post_id"), call.str("content"), call.int("parent_id"), call.str("source_type"))
                app.ok(JSONObject()).put("message", "评论成功")
            }
        }
        "create_post" -> when {
            call.str("content").isBlank() && call.files.isEmpty() -> app.fail("内容不能为空")
            else -> {
                val images = call.files.keys.sorted().map { app.saveFile(call.files.getValue(it), "jpg") }
                val p = addPost(user, call.str("title"), call.str("content"), topic = call.str("topic"), images = images)
                app.ok(JSONObject().put("id", p.id)).put("message", "发布成功")
            }
        }
        else -> null
    }

    private fun paged(call: ApiCall, all: List<JSONObject>) = call.int("page").coerceAtLeast(1).let { page ->
        app.ok(JSONObject().put("list", JSONArray(all.drop((page - 1) * pageSize).take(pageSize))).put("has_more", all.size > page * pageSize))
    }

    private fun post(call: ApiCall, reply: (Post) -> JSONObject) = posts.find { it.id == call.int("post_id") }?.let(reply) ?: app.fail("帖子不存在")

    fun postJson(p: Post, user: User) = JSONObject().put("id", p.id).put("title", p.title).put("content", p.content)
        .put("author", p.author.nickname).put("avatar", "").put("time", p.time).put("time_ago", p.time)
        .put("likes", p.likes.size).put("comments", comments.count { it.postId == p.id }).put("is_liked", user.id in p.likes)
        .put("is_favorited", user.id in p.favorites).put("images", JSONArray(p.images)).put("topic", p.topic).put("community", p.community)

    private fun commentJson(c: Comment) = JSONObject().put("id", c.id).put("user_id", c.author.id).put("author", c.author.nickname)
        .put("avatar", app.me.profiles[c.author.id]?.avatar ?: "").put("content", c.content).put("time", c.time).put("reply_to", c.replyTo)
        .put("sub_count", comments.count { it.rootId == c.id })

    private fun now() = SimpleDateFormat("MM-dd HH:mm").format(Date())
}
