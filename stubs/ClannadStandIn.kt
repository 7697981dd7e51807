/*
 * Stand-in for the community API's CLANNAD pages, not the real server: in-memory theatre rooms (the
 * home lists them with their booked player count), stage notes with tags, images, comments and
 * replies (a reply to a reply joins its main comment's thread and names whom it answers), comment
 * likes and user reports, graduation photos with likes and wishes (wish likes), and memories by season
 * and theme with likes and messages. Lists are paged and computed from what was stored.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ClannadStandIn(private val app: AppApiStandIn) {
    class Room(val id: Int, val name: String, val storyType: String, val host: User, val max: Int, val start: String, var status: String) {
        val players = mutableMapOf<Int, Int>()
    }
    class Note(val id: Int, val author: User, val tag: String, val title: String, val content: String, val images: List<String>, val day: String, val time: String)
    class Comment(val id: Int, val noteId: Int, val author: User, val rootId: Int, val replyTo: String, val content: String, val time: String) {
        val likes = mutableSetOf<Int>()
    }
    class Photo(val id: Int, val author: User, val image: String, val message: String, val time: String) {
        val likes = mutableSetOf<Int>()
    }
    class Wish(val id: Int, val photoId: Int, val author: User, val content: String, val time: String) {
        val likes = mutableSetOf<Int>()
    }
    class Report(val from: User, val targetId: Int, val reason: String)
    class Memory(val id: Int, val author: User, val season: String, val theme: String, val title: String, val content: String, val time: String) {
        val likes = mutableSetOf<Int>()
        val messages = mutableListOf<Triple<User, String, String>>()
    }

    val rooms = mutableListOf<Room>()
    val notes = mutableListOf<Note>()
    val comments = mutableListOf<Comment>()
    val photos = mutableListOf<Photo>()
    val wishes = mutableListOf<Wish>()
    val reports = mutableListOf<Report>()
    val memories = mutableListOf<Memory>()
    private val pageSize = 10
    // 笔记与评论的编号：删除后不再重复使用
    private var lastId = 0

    fun addRoom(host: User, name: String, storyType: String, start: String, status: String = "pre", max: Int = 4) =
        Room(rooms.size + 1, name, storyType, host, max, start, status).also { rooms += it }

    fun addNote(author: User, title: String, content: String, tag: String = "inspire", images: List<String> = emptyList()) =
        Note(++lastId, author, tag, title, content, images, today(), now()).also { notes += it }

    fun addComment(author: User, noteId: Int, content: String, parentId: Int = 0): Comment {
        val parent = comments.find { it.id == parentId }
        val rootId = parent?.let { if (it.rootId == 0) it.id else it.rootId } ?: 0
        return Comment(++lastId, noteId, author, rootId, if (parent != null && parent.rootId != 0) parent.author.nickname else "", content, now()).also { comments += it }
    }

    fun addPhoto(author: User, message: String, image: String = "") = Photo(photos.size + 1, author, image, message, now()).also { photos += it }

    fun addWish(author: User, photoId: Int, content: String) = Wish(wishes.size + 1, photoId, author, content, now()).also { wishes += it }

    fun addMemory(author: User, title: String, content: String, season: String = "春", theme: String = "友情") =
        Memory(memories.size + 1, author, season, theme, title, content, now()).also { memories += it }

    // 不需要登录的统计：总篇数、今日新增、笔记最多的标签
    fun stats(): JSONObject = app.ok(JSONObject().put("total", notes.size).put("today", notes.count { it.day == today() })
        .put("hot_tag", notes.groupingBy { it.tag }.eachCount().maxByOrNull { it.value }?.key ?: ""))

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "cl_room_list" -> app.ok(JSONObject().put("rooms", JSONArray(rooms.map { r ->
            JSONObject().put("id", r.id).put("name", r.name).put("story_type", r.storyType).put("status", r.status)
                .put("start_time", r.start).put("current", r.players.size).put("max_players", r.max)
        })))
        "cl_stage_notes" -> paged(call, "notes", notes.filter { call.str("filter") == "all" || it.tag == call.str("filter") }.reversed().map { noteJson(it) })
        "cl_stage_note_detail" -> notes.find { it.id == call.int("note_id") }?.let { app.ok(JSONObject().put("note", noteJson(it))) } ?: app.fail("笔记不存在")
        "create_stage_note" -> when {
            call.str("title").isBlank() || call.str("content").isBlank() -> app.fail("标题和内容都要写哦")
            else -> {
                val images = call.files.keys.sorted().map { app.saveFile(call.files.getValue(it), "jpg") }
                addNote(user, call.str("title"), call.str("content"), call.str("tag"), images)
                app.ok(JSONObject()).put("message", "发布成功")
            }
        }
        "cl_stage_note_delete" -> notes.find { it.id == call.int("note_id") }.let { n ->
            when {
                n == null -> app.fail("笔记不存在")
                n.author.id != user.id -> app.fail("只能删除自己的笔记")
                else -> {
                    notes -= n
                    comments.removeAll { it.noteId == n.id }
                    app.ok(JSONObject()).put("message", "已删除")
                }
            }
        }
        "cl_stage_comments" -> {
            val roots = comments.filter { it.noteId == call.int("post_id") && it.rootId == 0 }
            val page = call.int("page").coerceAtLeast(1)
            val list = roots.drop((page - 1) * pageSize).take(pageSize).map { c ->
                val subs = comments.filter { it.rootId == c.id }
                commentJson(c).put("sub_count", subs.size).put("subs", JSONArray(subs.map { commentJson(it) }))
            }
            app.ok(JSONObject().put("comments", JSONArray(list)).put("has_more", roots.size > page * pageSize).put("total", comments.count { it.noteId == call.int("post_id") }))
        }
        "cl_stage_replies" -> paged(call, "replies", comments.filter { it.rootId == call.int("parent_id") }.map { commentJson(it) })
        "cl_stage_add_comment" -> when {
            call.str("content").isBlank() -> app.fail("评论不能为空")
            notes.none { it.id == call.int("post_id") } -> app.fail("笔记不存在")
            else -> {
                addComment(user, call.int("post_id"), call.str("content"), call.int("parent_id"))
                app.ok(JSONObject()).put("message", "评论成功")
            }
        }
        "cl_stage_comment_liked" -> comment(call) { app.ok(JSONObject().put("liked", user.id in it.likes)) }
        "cl_stage_comment_like" -> comment(call) {
            if (!it.likes.remove(user.id)) it.likes += user.id
            app.ok(JSONObject().put("liked", user.id in it.likes).put("count", it.likes.size))
        }
        "report_user" -> {
            reports += Report(user, call.int("target_id"), call.str("reason"))
            app.ok(JSONObject()).put("message", "已举报")
        }
        "cl_graduation_list" -> paged(call, "data", photos.reversed().map { p ->
            JSONObject().put("id", p.id).put("images", JSONArray(listOf(p.image).filter { it.isNotEmpty() })).put("message", p.message)
                .put("author", p.author.nickname).put("avatar", "").put("likes", p.likes.size).put("comments", wishes.count { it.photoId == p.id })
                .put("time", p.time).put("is_liked", user.id in p.likes)
        })
        "cl_graduation_upload" -> when {
            call.files["image"] == null -> app.fail("先选一张照片")
            call.str("message").isBlank() -> app.fail("写一句毕业寄语吧")
            else -> {
                addPhoto(user, call.str("message"), app.saveFile(call.files.getValue("image"), "jpg"))
                app.ok(JSONObject()).put("message", "上传成功")
            }
        }
        "graduation_square_like" -> photos.find { it.id == call.int("post_id") }?.let { p ->
            if (!p.likes.remove(user.id)) p.likes += user.id
            app.ok(JSONObject().put("liked", user.id in p.likes).put("count", p.likes.size))
        } ?: app.fail("照片不存在")
        "cl_graduation_comments" -> {
            val list = wishes.filter { it.photoId == call.int("post_id") }
            paged(call, "comments", list.map { w ->
                JSONObject().put("id", w.id).put("user_id", w.author.id).put("nickname", w.author.nickname).put("avatar", "")
                    .put("content", w.content).put("time", w.time).put("like_count", w.likes.size).put("is_liked", user.id in w.likes)
            }, list.size)
        }
        "graduation_square_comment" -> when {
            call.str("content").isBlank() -> app.fail("祝福不能为空")
            photos.none { it.id == call.int("post_id") } -> app.fail("照片不存在")
            else -> {
                addWish(user, call.int("post_id"), call.str("content"))
                app.ok(JSONObject()).put("message", "祝福已送出")
            }
        }
        "cl_graduation_comment_like" -> wishes.find { it.id == call.int("comment_id") }?.let {
            it.likes += user.id
            app.ok(JSONObject().put("count", it.likes.size))
        } ?: app.fail("祝福不存在")
        "cl_memory_list" -> paged(call, "memories", memories.filter {
            (call.str("season").isEmpty() || it.season == call.str("season")) && (call.str("theme").isEmpty() || it.theme == call.str("theme"))
        }.reversed().map { m ->
            JSONObject().put("id", m.id).put("season", m.season).put("theme", m.theme).put("title", m.title).put("content", m.content)
                .put("author", m.author.nickname).put("avatar", "").put("likes", m.likes.size).put("messages", m.messages.size)
                .put("time", m.time).put("is_mine", m.author.id == user.id).put("is_liked", user.id in m.likes).put("user_id", m.author.id)
        })
        "cl_memory_add" -> when {
            call.str("title").isBlank() || call.str("content").isBlank() -> app.fail("标题和回忆都要写哦")
            else -> {
                addMemory(user, call.str("title"), call.str("content"), call.str("season"), call.str("theme"))
                app.ok(JSONObject()).put("message", "发布成功")
            }
        }
        "cl_memory_like" -> memory(call) {
            if (!it.likes.remove(user.id)) it.likes += user.id
            app.ok(JSONObject().put("liked", user.id in it.likes).put("count", it.likes.size))
        }
        "cl_memory_add_message" -> when {
            call.str("content").isBlank() -> app.fail("留言不能为空")
            else -> memory(call) {
                it.messages += Triple(user, call.str("content"), now())
                app.ok(JSONObject()).put("message", "留言成功")
            }
        }
        "cl_memory_messages" -> memory(call) { m ->
            app.ok(JSONObject().put("messages", JSONArray(m.messages.map { (u, text, time) ->
                JSONObject().put("user_id", u.id).put("nickname", u.nickname).put("avatar", "").put("content", text).put("time", time)
            })))
        }
        else -> null
    }

    private fun memory(call: ApiCall, reply: (Memory) -> JSONObject) = memories.find { it.id == call.int("memory_id") }?.let(reply) ?: app.fail("回忆不存在")

    private fun paged(call: ApiCall, key: String, all: List<JSONObject>, total: Int = all.size) = call.int("page").coerceAtLeast(1).let { page ->
        app.ok(JSONObject().put(key, JSONArray(all.drop((page - 1) * pageSize).take(pageSize))).put("has_more", all.size > page * pageSize).put("total", total))
    }

    private fun comment(call: ApiCall, reply: (Comment) -> JSONObject) = comments.find { it.id == call.int("comment_id") }?.let(reply) ?: app.fail("评论不存在")

    private fun noteJson(n: Note) = JSONObject().put("id", n.id).put("tag", n.tag).put("title", n.title).put("content", n.content)
        .put("author", n.author.nickname).put("avatar", "").put("likes", 0).put("comments", comments.count { it.noteId == n.id })
        .put("time", n.time).put("is_liked", false).put("images", JSONArray(n.images)).put("user_id", n.author.id)

    private fun commentJson(c: Comment) = JSONObject().put("id", c.id).put("user_id", c.author.id).put("nickname", c.author.nickname)
        .put("avatar", "").put("content", c.content).put("time", c.time).put("reply_to", c.replyTo).put("like_count", c.likes.size)

    private fun now() = SimpleDateFormat("MM-dd HH:mm").format(Date())
    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date())
}
