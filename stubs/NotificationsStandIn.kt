/*
 * Stand-in for the community API's notifications, not the real server: in-memory notifications
 * that other users' actions leave for a user (a like, a follow, a reply), with read flags.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class NotificationsStandIn(private val app: AppApiStandIn) {
    class Notification(val id: Int, val to: Int, val sender: Int, val type: String, val title: String, val content: String, val postId: Int, val sourceType: String, val time: String, var read: Boolean = false)

    val notifications = mutableListOf<Notification>()

    fun notify(to: User, from: User, type: String, title: String, content: String, postId: Int, sourceType: String = "posts") =
        Notification(notifications.size + 1, to.id, from.id, type, title, content, postId, sourceType, SimpleDateFormat("MM-dd HH:mm").format(Date()))
            .also { notifications += it }

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "check_unread" -> app.ok(JSONObject().put("count", notifications.count { it.to == user.id && !it.read }))
        else -> null
    }
}
