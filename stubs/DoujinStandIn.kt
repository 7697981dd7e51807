/*
 * Stand-in for the 魔法少女小圆 community's doujin (同人) actions, not the real server: works (novels
 * and artworks) with their chapters, likes, favourites and views; the home (counts, hot top three
 * by likes, featured by favourites, all works newest first, authors by number of works); each
 * user's own works and an author's works; a work's comments, kept in the community store as comments with source type
 * madoka_doujin (so the post detail's discussion shows the same ones); publishing a work with a
 * cover and page images (kept in the stand-in's file store) as its first chapter.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class DoujinStandIn(private val app: AppApiStandIn) {
    class Chapter(val id: Int, val no: Int, val title: String, val content: String, val images: List<String>)
    class Work(val id: Int, val author: User, val title: String, val type: String, val description: String, val coverPath: String, val day: String) {
        val chapters = mutableListOf<Chapter>()
        val likes = mutableSetOf<Int>()
        val favorites = mutableSetOf<Int>()
        var views = 0
    }

    val works = mutableListOf<Work>()
    private var lastChapterId = 0
    private val colors = listOf(0xFFFFC8DE to 0xFFB98AE0, 0xFFB9A7E8 to 0xFF6B4FA0, 0xFFA8D8FF to 0xFF5B9BEA, 0xFFFFE3A0 to 0xFFF0B43C)

    fun addWork(author: User, title: String, type: String, description: String = "", coverPath: String = "") =
        Work(works.size + 1, author, title, type, description, coverPath, today()).also { works += it }

    fun addChapter(work: Work, title: String, content: String, images: List<String> = emptyList()) =
        Chapter(++lastChapterId, work.chapters.size + 1, title, content, images).also { work.chapters += it }

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "madoka_doujin_home" -> {
            val authors = works.groupBy { it.author }.entries.sortedByDescending { it.value.size }.map { it.key }
            app.ok(JSONObject()
                .put("stats", JSONObject().put("stories", works.count { it.type == "novel" }).put("arts", works.count { it.type == "comic" })
                    .put("authors", authors.size).put("today", works.count { it.day == today() }))
                .put("hot", JSONArray(works.sortedByDescending { it.likes.size }.take(3).map { workJson(it, user) }))
                .put("featured", JSONArray(works.filter { it.favorites.isNotEmpty() }.sortedByDescending { it.favorites.size }.take(4).map { workJson(it, user) }))
                .put("works", JSONArray(works.reversed().map { workJson(it, user) }))
                .put("authors", JSONArray(authors.mapIndexed { i, a ->
                    JSONObject().put("id", a.id).put("name", a.nickname).put("emoji", "✒️").put("c1", colors[i % 4].first).put("c2", colors[i % 4].second)
                        .put("rank", i + 1).put("avatar", app.me.profiles[a.id]?.avatar ?: "")
                })))
        }
        "madoka_doujin_my_works", "madoka_doujin_author_works" -> {
            val authorId = if (call.action == "madoka_doujin_my_works") user.id else call.int("author_id")
            app.ok(JSONObject().put("works", JSONArray(works.filter { it.author.id == authorId }.reversed().map { workJson(it, user) })))
        }
        "madoka_doujin_detail" -> work(call.int("id")) { w ->
            w.views++
            app.ok(JSONObject().put("work", workJson(w, user).put("favorite_count", w.favorites.size).put("comment_count", commentsOf(w).size))
                .put("chapters", JSONArray(w.chapters.map { JSONObject().put("id", it.id).put("chapter_number", it.no).put("title", it.title) })))
        }
        "madoka_doujin_chapter" -> work(call.int("work_id")) { w ->
            w.chapters.find { it.id == call.int("chapter_id") }?.let { c ->
                app.ok(JSONObject().put("chapter", JSONObject().put("content", c.content).put("images", JSONArray(c.images))))
            } ?: app.fail("章节不存在")
        }
        "madoka_doujin_like" -> work(call.int("work_id")) { w ->
            if (!w.likes.remove(user.id)) w.likes += user.id
            app.ok(JSONObject().put("liked", user.id in w.likes).put("count", w.likes.size))
        }
        "madoka_doujin_favorite" -> work(call.int("work_id")) { w ->
            if (!w.favorites.remove(user.id)) w.favorites += user.id
            app.ok(JSONObject().put("favorited", user.id in w.favorites).put("count", w.favorites.size))
        }
        "madoka_doujin_comments" -> work(call.int("work_id")) { w ->
            val all = commentsOf(w).filter { it.rootId == 0 }.reversed()
            val page = call.int("page").coerceAtLeast(1)
            val limit = call.int("limit").takeIf { it > 0 } ?: 15
            app.ok(JSONObject().put("comments", JSONArray(all.drop((page - 1) * limit).take(limit).map { c ->
                JSONObject().put("id", c.id).put("commenter", c.author.nickname).put("avatar", app.me.profiles[c.author.id]?.avatar ?: "")
                    .put("time", c.time).put("content", c.content).put("sub_count", app.community.comments.count { it.rootId == c.id })
            })).put("has_more", all.size > page * limit).put("total_all", commentsOf(w).size))
        }
        "publish_doujin_work" -> when {
            call.str("title").isBlank() -> app.fail("标题不能为空")
            call.str("type") !in listOf("novel", "comic") -> app.fail("请选择作品类型")
            else -> {
                val cover = call.files["cover_file"]?.let { app.saveFile(it, "jpg") } ?: ""
                val images = call.files.keys.filter { it.startsWith("work_files") }.sorted().map { app.saveFile(call.files.getValue(it), "jpg") }
                val w = addWork(user, call.str("title").trim(), call.str("type"), call.str("description"), cover)
                addChapter(w, "第一章", call.str("content"), images)
                app.ok(JSONObject().put("id", w.id)).put("message", "发布成功，同好们马上就能看到啦")
            }
        }
        else -> null
    }

    private fun commentsOf(w: Work) = app.community.comments.filter { it.sourceType == "madoka_doujin" && it.postId == w.id }

    private fun work(id: Int, reply: (Work) -> JSONObject) = works.find { it.id == id }?.let(reply) ?: app.fail("作品不存在")

    private fun workJson(w: Work, user: User) = JSONObject().put("id", w.id.toString()).put("title", w.title).put("author", w.author.nickname)
        .put("type", w.type).put("cover", if (w.type == "novel") "📖" else "🎨").put("c1", colors[w.id % 4].first).put("c2", colors[w.id % 4].second)
        .put("likes", w.likes.size).put("views", w.views).put("chapters", w.chapters.size).put("cover_path", w.coverPath)
        .put("description", w.description).put("is_liked", user.id in w.likes).put("is_favorited", user.id in w.favorites)

    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date())
}
