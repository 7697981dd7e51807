/*
 * Stand-in for the community API's CLANNAD character nests, not the real server: a few characters'
 * nests, their visitor messages (newest first, paged) with likes, the supporters computed as the users
 * who left a message there, and the nest a message belongs to (asked without a token, from a
 * notification).
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ClNestStandIn(private val app: AppApiStandIn) {
    class Nest(val slug: String, val name: String, val emoji: String)
    class Message(val id: Int, val slug: String, val author: User, val content: String, val time: String) {
        val likes = mutableSetOf<Int>()
    }

    val nests = listOf(Nest("nagisa", "古河渚", "🍡"), Nest("kyou", "藤林杏", "📖"), Nest("tomoyo", "坂上智代", "🌸"), Nest("fuko", "伊吹风子", "⭐"))
    val messages = mutableListOf<Message>()
    private val pageSize = 10

    fun addMessage(author: User, slug: String, content: String) =
        Message(messages.size + 1, slug, author, content, SimpleDateFormat("MM-dd HH:mm").format(Date())).also { messages += it }

    // 不需要登录：留言所在的小窝
    fun nestOfMessage(call: ApiCall): JSONObject = messages.find { it.id == call.int("message_id") }
        ?.let { app.ok(JSONObject().put("slug", it.slug)) } ?: app.fail("留言不存在")

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "cl_char_nests" -> app.ok(JSONObject().put("nests", JSONArray(nests.map { n ->
            JSONObject().put("slug", n.slug).put("name", n.name).put("emoji", n.emoji).put("messages", messages.count { it.slug == n.slug })
        })))
        "cl_char_nest" -> nest(call) { n ->
            val supporters = messages.filter { it.slug == n.slug }.reversed().map { it.author }.distinct()
            app.ok(JSONObject().put("name", n.name).put("emoji", n.emoji).put("supporters", JSONArray(supporters.map {
                JSONObject().put("id", it.id).put("nickname", it.nickname).put("avatar", "")
            })))
        }
        "cl_char_messages" -> {
            val all = messages.filter { it.slug == call.str("char_id") }.reversed()
            val page = call.int("page").coerceAtLeast(1)
            app.ok(JSONObject().put("messages", JSONArray(all.drop((page - 1) * pageSize).take(pageSize).map { m ->
                JSONObject().put("id", m.id).put("user_id", m.author.id).put("nickname", m.author.nickname).put("avatar", "")
                    .put("content", m.content).put("time", m.time).put("likes", m.likes.size).put("is_liked", user.id in m.likes)
            })).put("has_more", all.size > page * pageSize).put("total", all.size))
        }
        "cl_char_add_message" -> when {
            call.str("content").isBlank() -> app.fail("留言不能为空")
            else -> nest(call) { n ->
                addMessage(user, n.slug, call.str("content"))
                app.ok(JSONObject()).put("message", "留言成功")
            }
        }
        "cl_char_like_message" -> messages.find { it.id == call.int("message_id") }?.let {
            if (!it.likes.remove(user.id)) it.likes += user.id
            app.ok(JSONObject().put("liked", user.id in it.likes).put("count", it.likes.size))
        } ?: app.fail("留言不存在")
        else -> null
    }

    private fun nest(call: ApiCall, reply: (Nest) -> JSONObject) = nests.find { it.slug == call.str("char_id") }?.let(reply) ?: app.fail("角色不存在")
}
