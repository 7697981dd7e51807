/*
 * Stand-in for the community API's novel library, not the real server: in-memory novels with their
 * chapters and reviews, each user's bookshelf and reading progress, and the works users publish
 * (a new work, or a chapter added to their own). The library lists, search, detail, my series and my
 * bookshelf are computed from what is stored.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class NovelStandIn(private val app: AppApiStandIn) {
    class Chapter(val id: Int, val no: Int, val title: String, val content: String, val images: List<String> = emptyList())
    class Review(val id: Int, val user: User, val rating: Int, val content: String, val date: String)
    class Novel(val id: Int, val type: String, val title: String, val author: String, val category: String, val emoji: String, val gradient: String,
                val description: String, var status: String, var views: Int = 0, var updatedAt: Long = System.currentTimeMillis()) {
        val chapters = mutableListOf<Chapter>()
        val reviews = mutableListOf<Review>()
        val rating get() = if (reviews.isEmpty()) 0.0 else reviews.map { it.rating }.average()
    }

    val novels = mutableListOf<Novel>()
    val shelves = mutableMapOf<Int, MutableSet<Int>>()
    val progress = mutableMapOf<Pair<Int, Int>, Int>()

    fun addNovel(title: String, author: String, category: String, chapters: List<Pair<String, String>>, type: String = "novel", description: String = ""): Novel =
        Novel(novels.size + 1, type, title, author, category, "📖", "0xFFFFB3CF|0xFF9B7BF2", description, "连载中").also { n ->
            chapters.forEachIndexed { i, (t, c) -> n.chapters += Chapter(n.id * 1000 + i + 1, i + 1, t, c) }
            novels += n
        }

    private fun brief(n: Novel) = JSONObject().put("id", n.id).put("title", n.title).put("author", n.author).put("category", n.category)
        .put("type", n.type).put("cover_emoji", n.emoji).put("cover_gradient", n.gradient).put("cover_path", "").put("description", n.description)
        .put("status", n.status).put("rating", "%.1f".format(n.rating)).put("hot", n.views).put("chapter_count", n.chapters.size)
        .put("word_count", n.chapters.sumOf { it.content.length }).put("latest_chapter", n.chapters.lastOrNull()?.title ?: "")
        .put("updated_at", SimpleDateFormat("MM-dd").format(Date(n.updatedAt))).put("is_new", System.currentTimeMillis() - n.updatedAt < 86_400_000)

    /** get_novel_data needs no token. */
    fun library(call: ApiCall): JSONObject {
        val ofType = novels.filter { it.type == call.str("type").ifEmpty { "novel" } }
        val ranked = when (call.str("rank_type")) {
            "score" -> ofType.sortedByDescending { it.rating }
            "new" -> ofType.sortedByDescending { it.updatedAt }
            else -> ofType.sortedByDescending { it.views }
        }
        val category = call.str("category").ifEmpty { "全部" }
        fun arr(list: List<Novel>) = JSONArray(list.map(::brief))
        return app.ok(JSONObject().put("banners", arr(ofType.sortedByDescending { it.rating }.take(3)))
            .put("editors", arr(ofType.filter { it.reviews.isNotEmpty() }.sortedByDescending { it.reviews.size }.take(5)))
            .put("ranks", arr(ranked.take(10)))
            .put("guesses", arr(ofType.sortedBy { it.views }.take(6)))
            .put("updates", arr(ofType.sortedByDescending { it.updatedAt }.take(5)))
            .put("books", arr(ofType.filter { category == "全部" || it.category == category }))
            .put("categories", JSONArray(ofType.sortedByDescending { it.updatedAt }.map { it.category }.distinct().map { JSONObject().put("name", it) })))
    }

    fun handle(call: ApiCall, user: User): JSONObject? {
        val novel = novels.find { it.id == call.int("novel_id") }
        return when (call.action) {
            "search_novel" -> {
                val hits = novels.filter { call.str("keyword") in it.title || call.str("keyword") in it.author }
                val page = call.int("page").coerceAtLeast(1)
                app.ok(JSONObject().put("books", JSONArray(hits.drop((page - 1) * 10).take(10).map(::brief))).put("has_more", hits.size > page * 10))
            }
            "get_novel_detail" -> if (novel == null) app.fail("作品不存在") else {
                novel.views++
                app.ok(JSONObject().put("novel", brief(novel).put("is_favorite", novel.id in shelf(user)))
                    .put("chapters", JSONArray(novel.chapters.map { JSONObject().put("id", it.id).put("chapter_no", it.no).put("title", it.title).put("summary", it.content.take(30)) }))
                    .put("reviews", JSONArray(novel.reviews.reversed().map {
                        JSONObject().put("id", it.id).put("nickname", it.user.nickname).put("rating", it.rating).put("created_at", it.date).put("content", it.content)
                    })))
            }
            "get_novel_chapter" -> novel?.chapters?.find { it.id == call.int("chapter_id") }?.let {
                app.ok(JSONObject().put("chapter", JSONObject().put("id", it.id).put("chapter_no", it.no).put("title", it.title).put("content", it.content)))
            } ?: app.fail("章节不存在")
            "toggle_novel_favorite" -> if (novel == null) app.fail("作品不存在") else {
                val shelf = shelf(user)
                if (!shelf.remove(novel.id)) shelf += novel.id
                app.ok(JSONObject().put("is_favorite", novel.id in shelf))
            }
            "add_novel_review" -> when {
                novel == null -> app.fail("作品不存在")
                call.str("content").isBlank() -> app.fail("书评内容不能为空")
                call.int("rating") !in 1..5 -> app.fail("评分须为 1 到 5 星")
                else -> {
                    novel.reviews += Review(novel.reviews.size + 1, user, call.int("rating"), call.str("content"), SimpleDateFormat("yyyy-MM-dd").format(Date()))
                    app.ok(JSONObject())
                }
            }
            "report_read_progress" -> if (novel == null) app.fail("作品不存在") else {
                progress[user.id to novel.id] = call.int("chapter_id")
                app.ok(JSONObject())
            }
            "publish_novel" -> {
                val images = call.files.keys.sorted().map { app.saveFile(call.files.getValue(it), "jpg") }
                val target = if (call.str("mode") == "addChapter") novels.find { it.id == call.int("novel_id") && it.author == user.nickname }
                    else Novel(novels.size + 1, call.str("type"), call.str("title"), user.nickname, call.str("category"), call.str("cover_emoji").ifEmpty { "📖" },
                        call.str("cover_gradient"), call.str("description"), "连载中").also { novels += it }
                if (target == null) app.fail("作品不存在") else {
                    target.chapters += Chapter(target.id * 1000 + target.chapters.size + 1, target.chapters.size + 1,
                        call.str("chapter_title").ifEmpty { target.title }, call.str("content"), images)
                    target.updatedAt = System.currentTimeMillis()
                    if (call.str("is_complete") == "1") target.status = "已完结"
                    app.ok(JSONObject().put("novel_id", target.id)).put("message", "发布成功")
                }
            }
            "get_my_novel_series" -> app.ok(JSONArray(novels.filter { it.author == user.nickname && call.str("type").let { t -> t == "all" || t == it.type } }.map {
                JSONObject().put("id", it.id).put("type", it.type).put("title", it.title).put("desc", it.description).put("cover_emoji", it.emoji)
                    .put("cover_gradient", it.gradient).put("category", it.category).put("chapter_count", it.chapters.size)
            }))
            "get_my_novel_favorites" -> app.ok(JSONArray(novels.filter { it.id in shelf(user) }.map(::brief)))
            else -> null
        }
    }

    private fun shelf(user: User) = shelves.getOrPut(user.id) { mutableSetOf() }
}
