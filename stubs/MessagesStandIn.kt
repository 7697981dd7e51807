/*
 * Stand-in for the community API's private messages, not the real server: in-memory messages
 * between users, conversation summaries with unread counts, text and image sends (images kept in
 * the stand-in's file store), and the chat panel's emoji set.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class MessagesStandIn(private val app: AppApiStandIn) {
    class Message(val id: Int, val from: Int, val to: Int, val content: String, val time: String, var read: Boolean = false)

    val messages = mutableListOf<Message>()
    private val emojiColors = linkedMapOf("heart" to Color(0xF2, 0x7B, 0xA8), "star" to Color(0xF0, 0xC2, 0x7F), "moon" to Color(0x9B, 0x7B, 0xF2))

    fun send(from: User, to: Int, content: String) =
        Message(messages.size + 1, from.id, to, content, SimpleDateFormat("HH:mm").format(Date())).also { messages += it }

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "get_conversations" -> {
            val mine = messages.filter { it.from == user.id || it.to == user.id }
            val conversations = mine.groupBy { if (it.from == user.id) it.to else it.from }.map { (otherId, list) ->
                val other = app.users.first { it.id == otherId }
                val last = list.last()
                JSONObject().put("user_id", other.id).put("nickname", other.nickname).put("avatar", "")
                    .put("last_content", last.content).put("last_time", last.time)
                    .put("unread_count", list.count { it.to == user.id && !it.read })
            }.sortedByDescending { c -> mine.last { it.from == c.getInt("user_id") || it.to == c.getInt("user_id") }.id }
            app.ok(JSONObject().put("conversations", JSONArray(conversations)))
        }
        "get_messages" -> {
            val other = call.int("target_id")
            val list = messages.filter { (it.from == user.id && it.to == other) || (it.from == other && it.to == user.id) }
            list.filter { it.to == user.id }.forEach { it.read = true }
            app.ok(JSONObject().put("messages", JSONArray(list.map {
                JSONObject().put("id", it.id).put("sender_id", it.from).put("is_me", it.from == user.id).put("content", it.content).put("time", it.time)
            })))
        }
        "send_message" -> {
            val to = call.int("receiver_id")
            val image = call.files["image"]
            when {
                app.users.none { it.id == to } -> app.fail("用户不存在")
                image == null && call.str("content").isBlank() -> app.fail("消息不能为空")
                else -> {
                    if (image != null) send(user, to, app.saveFile(image, "jpg"))
                    if (call.str("content").isNotBlank()) send(user, to, call.str("content"))
                    app.ok(JSONObject())
                }
            }
        }
        "get_unread_message_count" -> app.ok(JSONObject().put("count", messages.count { it.to == user.id && !it.read }))
        else -> null
    }

    // 表情面板：每个表情是一张纯色小图
    fun emojis(): JSONObject {
        val items = JSONObject()
        emojiColors.forEach { (key, color) ->
            items.put(key, app.fileUrl("emoji_$key.png") { png(color) })
        }
        val category = JSONObject().put("key", "default").put("name", "默认").put("items", items)
        return app.ok(JSONObject().put("categories", JSONArray().put(category)))
    }

    private fun png(color: Color): ByteArray {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { this.color = color; fillOval(4, 4, 40, 40); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
