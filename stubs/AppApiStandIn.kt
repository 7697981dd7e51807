/*
 * Stand-in for the community API (app_api.php), not the real server: in-memory accounts and
 * sessions, answering only the actions and fields that the app sends and reads. Replies carry
 * "success" as a real boolean and "message" for the app's toasts.
 */
package com.dorvaza.stardust_story.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class AppApiStandIn {
    class User(val id: Int, val username: String, var password: String, var email: String, var nickname: String, var gender: String, var community: String)

    val communities = listOf("madoka" to "魔法少女小圆", "nanoha" to "魔法少女奈叶", "clannad" to "CLANNAD", "sakura" to "百变小樱魔术卡", "planetaria" to "星之梦")
    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, User>()
    val files = mutableMapOf<String, ByteArray>()
    val messages = MessagesStandIn(this)
    val community = CommunityStandIn(this)
    val novels = NovelStandIn(this)
    val me = MeStandIn(this)
    val home = HomeStandIn(this)
    val notifications = NotificationsStandIn(this)
    val clannad = ClannadStandIn(this)
    val madoka = MadokaStandIn(this)
    val clubs = ClubsStandIn(this)
    private var lastId = 0

    // 各功能的替身部分：依次尝试，返回 null 表示不是它的操作
    private val parts = listOf<(ApiCall, User) -> JSONObject?>(madoka::handle, messages::handle, community::handle, novels::handle, me::handle, home::handle, notifications::handle, clannad::handle, clubs::handle)

    fun addUser(username: String, password: String, nickname: String = username, community: String = "madoka", email: String = "", gender: String = "male"): User =
        User(++lastId, username, password, email, nickname, gender, community).also { users += it }

    @Synchronized
    fun handle(call: ApiCall): JSONObject = when (call.action) {
        "get_communities" -> ok(JSONArray(communities.map { (id, name) -> JSONObject().put("id", id).put("name", name) }))
        "register" -> register(call)
        "get_emojis" -> messages.emojis()
        "get_community_avatars" -> community.avatarsReply()
        "get_novel_data" -> novels.library(call)
        "check_app_update" -> me.appUpdate()
        "cl_stage_stats" -> clannad.stats()
        "login" -> {
            val user = users.find { it.username == call.str("username") && it.password == call.str("password") }
            if (user == null) fail("用户名或密码错误") else ok(JSONObject().put("token", newSession(user)).put("user_id", user.id))
        }
        else -> {
            val user = call.token?.let { sessions[it] }
            if (user == null) fail("请先登录") else handleSignedIn(call, user)
        }
    }

    private fun handleSignedIn(call: ApiCall, user: User): JSONObject = when (call.action) {
        "me_stats" -> ok(JSONObject().put("user", me.stats(user, userJson(user))))
        else -> parts.firstNotNullOfOrNull { it(call, user) } ?: fail("未知操作: ${call.action}")
    }

    private fun register(call: ApiCall): JSONObject {
        val username = call.str("username").trim()
        return when {
            username.isEmpty() || call.str("password").isEmpty() -> fail("用户名和密码不能为空")
            users.any { it.username == username } -> fail("用户名已存在")
            communities.none { it.first == call.str("community") } -> fail("请选择社区")
            else -> {
                val user = addUser(username, call.str("password"), call.str("nickname").ifEmpty { username }, call.str("community"), call.str("email"), call.str("gender"))
                ok(JSONObject().put("token", newSession(user)).put("user_id", user.id))
            }
        }
    }

    /** Keeps an uploaded file and returns the URL the stand-in serves it at. */
    fun saveFile(bytes: ByteArray, ext: String): String = fileUrl("upload_${files.size + 1}.$ext") { bytes }

    fun fileUrl(name: String, bytes: () -> ByteArray): String {
        files.getOrPut(name, bytes)
        return System.getProperty("stardust.server") + "/files/" + name
    }

    private fun newSession(user: User) = UUID.randomUUID().toString().replace("-", "").also { sessions[it] = user }

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("username", user.username)
        .put("nickname", user.nickname).put("community", user.community).put("gender", user.gender)

    fun ok(data: Any) = JSONObject().put("success", true).put("data", data)
    fun fail(message: String) = JSONObject().put("success", false).put("message", message)
}
