/*
 * Stand-in for the community API's notifications, not the real server: in-memory notifications
 * that other users' actions leave for a user (a like, a follow, a reply), with read flags, and
 * each user's block list, which the notification centre reads to refuse blocked senders.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class NotificationsStandIn(private val app: AppApiStandIn) {
    class Notification(val id: Int, val to: Int, val sender: Int, val type: String, val title: String, val content: String, val postId: Int, val sourceType: String, val time: String, var read: Boolean = false)

    val notifications = mutableListOf<Notification>()

    fun notify(to: User, from: User, type: String, title: String, content: String, postId: Int, sourceType: String = "posts") =
        Notification(notifications.size + 1, to.id, from.id, type, title, content, postId, sourceType, SimpleDateFormat("MM-dd HH:mm").format(Date()))
            .also { notifications += it }

    private fun json(n: Notification) = JSONObject().put("id", n.id).put("type", n.type).put("title", n.title).put("content", n.content)
        .put("post_id", n.postId).put("comment_id", 0).put("source_type", n.sourceType).put("time", n.time).put("is_read", n.read).put("sender_id", n.sender)

    fun handle(call: ApiCall, user: User): JSONObject? {
        val mine = notifications.filter { it.to == user.id }.reversed()
        return when (call.action) {
            "check_unread" -> app.ok(JSONObject().put("count", mine.count { !it.read }))
            "get_notifications" -> {
                val page = maxOf(call.int("page"), 1)
                val all = mine.filter { call.str("type").let { t -> t.isEmpty() || t == "all" || t == it.type } }
                app.ok(JSONObject().put("notifications", JSONArray(all.drop((page - 1) * 20).take(20).map(::json))).put("has_more", all.size > page * 20))
            }
            "mark_all_read" -> {
                mine.forEach { it.read = true }
                app.ok(JSONObject())
            }
            "get_latest_notification" -> app.ok(mine.firstOrNull()?.let(::json) ?: JSONObject.NULL)
            else -> null
        }
    }
}
