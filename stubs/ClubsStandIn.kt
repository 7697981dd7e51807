/*
 * Stand-in for the community API's clubs (社团), not the real server: in-memory clubs with members
 * and roles (owner, admin, member), join applications, daily sign-ins that earn fragments, the
 * lottery and energy exchange paid with fragments, club chat (text or an uploaded image), shares
 * with nested comments, and announcements. Users come from AppApiStandIn's store.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ClubsStandIn(private val app: AppApiStandIn) {
    class Guild(val id: Int, var name: String, var description: String, val iconSymbol: String, var icon: String = "", var energy: Int = 0) {
        val roles = linkedMapOf<Int, String>() // 成员 id → owner / admin / member
    }
    class Application(val id: Int, val guildId: Int, val userId: Int)
    class Message(val id: Int, val guildId: Int, val from: Int, val content: String, val time: String)
    class Share(val id: Int, val guildId: Int, val author: Int, val content: String, val image: String, val time: String)
    class Comment(val id: Int, val shareId: Int, val author: Int, val content: String, val time: String, val rootId: Int, val replyTo: Int?)
    class Announcement(val guildId: Int, val content: String, val time: String)

    val guilds = mutableListOf<Guild>()
    val applications = mutableListOf<Application>()
    val messages = mutableListOf<Message>()
    val shares = mutableListOf<Share>()
    val comments = mutableListOf<Comment>()
    val announcements = mutableListOf<Announcement>()
    val fragments = mutableMapOf<Int, Int>()
    val signs = mutableSetOf<Triple<Int, Int, String>>() // (社团, 用户, 日期)
    val lotteryPool = mutableListOf("星尘徽章", "樱花书签", "月光碎片")
    private var draws = 0
    private var lastId = 0

    fun create(owner: User, name: String, description: String = "", icon: String = "🏛️") =
        Guild(++lastId, name, description, icon).also { it.roles[owner.id] = "owner"; guilds += it }

    private fun now() = SimpleDateFormat("MM-dd HH:mm").format(Date())
    private fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date())
    private fun user(id: Int) = app.users.first { it.id == id }
    private fun avatar(id: Int) = app.me.profiles[id]?.avatar ?: ""
    private fun ok(message: String, data: JSONObject = JSONObject()) = app.ok(data).put("message", message)
    private fun list(items: List<JSONObject>) = JSONArray(items)

    private fun guildJson(g: Guild) = JSONObject().put("id", g.id).put("name", g.name).put("description", g.description)
        .put("icon_symbol", g.iconSymbol).put("icon", g.icon).put("members_count", g.roles.size).put("energy", g.energy)

    private fun memberJson(id: Int, role: String) = JSONObject().put("id", id).put("nickname", user(id).nickname).put("avatar", avatar(id)).put("role", role)

    private fun commentJson(c: Comment): JSONObject {
        val subs = comments.filter { it.rootId == c.id }
        return JSONObject().put("id", c.id).put("nickname", user(c.author).nickname).put("avatar", avatar(c.author))
            .put("content", c.content).put("time", c.time).put("reply_to", c.replyTo?.let { user(it).nickname } ?: "")
            .put("sub_comments", list(subs.map { commentJson(it) })).put("sub_count", subs.size)
    }

    fun handle(call: ApiCall, user: User): JSONObject? {
        handleComments(call, user)?.let { return it }
        val guild = guilds.find { it.id == call.int("guild_id") }
        val role = guild?.roles?.get(user.id)
        val manager = role == "owner" || role == "admin"
        return when (call.action) {
            "my_guild_list" -> app.ok(JSONObject().put("guilds", list(guilds.filter { user.id in it.roles }.map { guildJson(it).put("role", it.roles[user.id]) })))
            "guild_square_list" -> app.ok(JSONObject().put("guilds", list(guilds.filter { call.str("keyword") in it.name || call.str("keyword") in it.description }
                .map { guildJson(it).put("current_user_joined", user.id in it.roles) })))
            "create_guild" -> when {
                call.str("name").isBlank() -> app.fail("社团名称不能为空")
                guilds.any { it.name == call.str("name") } -> app.fail("社团名称已被使用")
                else -> { create(user, call.str("name"), call.str("description"), call.str("icon")); ok("创建成功") }
            }
            "join_guild" -> when {
                guild == null -> app.fail("社团不存在")
                role != null -> app.fail("你已经是该社团成员了")
                applications.any { it.guildId == guild.id && it.userId == user.id } -> app.fail("已经提交过申请，请耐心等待")
                else -> { applications += Application(++lastId, guild.id, user.id); ok("申请已提交，等待社长审核") }
            }
            "get_fragment_count" -> app.ok(JSONObject().put("count", fragments[user.id] ?: 0))
            "get_lottery_pool" -> app.ok(JSONObject().put("items", JSONArray(lotteryPool)))
            else -> if (guild == null || role == null) {
                if (call.action in memberActions) app.fail("你还不是该社团的成员") else null
            } else memberAction(call, user, guild, role, manager)
        }
    }

    private val memberActions = setOf("guild_detail_data", "app_guild_do_sign", "guild_lottery", "app_guild_exchange_energy", "get_guild_messages",
        "app_send_guild_message", "app_create_guild_share", "get_guild_manage_data", "handle_guild_app", "manage_guild_member",
        "update_guild_info", "upload_guild_icon", "publish_guild_ann", "dissolve_guild")

    private fun memberAction(call: ApiCall, user: User, guild: Guild, role: String, manager: Boolean): JSONObject? = when (call.action) {
        "guild_detail_data" -> app.ok(JSONObject().put("guild", guildJson(guild)).put("my_role", role).put("my_avatar", avatar(user.id))
            .put("has_signed", Triple(guild.id, user.id, today()) in signs).put("fragments", fragments[user.id] ?: 0)
            .put("announcements", list(announcements.filter { it.guildId == guild.id }.reversed().map { JSONObject().put("content", it.content).put("time", it.time) }))
            .put("shares", list(shares.filter { it.guildId == guild.id }.reversed().map { s ->
                JSONObject().put("id", s.id).put("nickname", user(s.author).nickname).put("avatar", avatar(s.author)).put("content", s.content)
                    .put("image", s.image).put("time", s.time).put("comment_count", comments.count { it.shareId == s.id })
            }))
            .put("members", list(guild.roles.map { (id, r) -> memberJson(id, r) })))
        "app_guild_do_sign" -> if (!signs.add(Triple(guild.id, user.id, today()))) app.fail("今天已经签到过了") else {
            fragments[user.id] = (fragments[user.id] ?: 0) + 1
            guild.energy += 1
            ok("签到成功，获得 1 枚签到碎片")
        }
        "guild_lottery" -> if ((fragments[user.id] ?: 0) < 1) app.fail("碎片不足") else {
            fragments[user.id] = fragments[user.id]!! - 1
            val prize = lotteryPool[draws++ % lotteryPool.size]
            app.me.giveItem(user, prize)
            ok("抽中了「$prize」", JSONObject().put("prize", prize).put("fragments", fragments[user.id]))
        }
        "app_guild_exchange_energy" -> if ((fragments[user.id] ?: 0) < 1) app.fail("碎片不足") else {
            fragments[user.id] = fragments[user.id]!! - 1
            guild.energy += 10
            ok("兑换成功，社团能量 +10", JSONObject().put("energy", guild.energy).put("fragments", fragments[user.id]))
        }
        "get_guild_messages" -> app.ok(JSONObject().put("messages", list(messages.filter { it.guildId == guild.id }.map {
            JSONObject().put("id", it.id).put("is_me", it.from == user.id).put("nickname", user(it.from).nickname)
                .put("avatar", avatar(it.from)).put("content", it.content).put("time", it.time)
        })))
        "app_send_guild_message" -> {
            val image = call.files["image"]
            val content = if (image != null) app.saveFile(image, "jpg") else call.str("content")
            if (content.isBlank()) app.fail("消息不能为空") else { messages += Message(++lastId, guild.id, user.id, content, now()); ok("发送成功") }
        }
        "app_create_guild_share" -> {
            val image = call.files["image"]
            if (call.str("content").isBlank() && image == null) app.fail("分享内容不能为空") else {
                shares += Share(++lastId, guild.id, user.id, call.str("content"), image?.let { app.saveFile(it, "jpg") } ?: "", now())
                ok("发布成功")
            }
        }
        "get_guild_manage_data" -> if (!manager) app.fail("没有管理权限") else app.ok(JSONObject().put("guild", guildJson(guild)).put("my_role", role)
            .put("applications", list(applications.filter { it.guildId == guild.id }.map { a ->
                JSONObject().put("app_id", a.id).put("nickname", user(a.userId).nickname).put("avatar", avatar(a.userId))
            }))
            .put("members", list(guild.roles.map { (id, r) -> memberJson(id, r) })))
        "handle_guild_app" -> {
            val a = applications.find { it.id == call.int("app_id") && it.guildId == guild.id }
            if (!manager || a == null) app.fail("操作失败") else {
                applications -= a
                if (call.str("action_type") == "accept") guild.roles[a.userId] = "member"
                ok("已处理")
            }
        }
        "manage_guild_member" -> {
            val target = call.int("target_id")
            val targetRole = guild.roles[target]
            if (role != "owner" || targetRole == null || targetRole == "owner") app.fail("没有权限") else {
                when (call.str("operation")) {
                    "set_admin" -> guild.roles[target] = "admin"
                    "remove_admin" -> guild.roles[target] = "member"
                    "transfer" -> { guild.roles[target] = "owner"; guild.roles[user.id] = "member" }
                    "kick" -> guild.roles.remove(target)
                }
                ok("操作成功")
            }
        }
        "update_guild_info" -> when {
            !manager -> app.fail("没有管理权限")
            call.str("name").isBlank() -> app.fail("社团名称不能为空")
            else -> { guild.name = call.str("name"); guild.description = call.str("description"); ok("保存成功") }
        }
        "upload_guild_icon" -> {
            val file = call.files["icon_file"]
            if (!manager || file == null) app.fail("上传失败") else {
                guild.icon = app.saveFile(file, "jpg")
                ok("上传成功", JSONObject().put("icon", guild.icon))
            }
        }
        "publish_guild_ann" -> when {
            !manager -> app.fail("没有管理权限")
            call.str("content").isBlank() -> app.fail("公告内容不能为空")
            else -> { announcements += Announcement(guild.id, call.str("content"), now()); ok("发布成功") }
        }
        "dissolve_guild" -> if (role != "owner") app.fail("只有社长可以解散社团") else {
            guilds -= guild
            applications.removeAll { it.guildId == guild.id }
            ok("已解散")
        }
        else -> null
    }

    // 分享评论按分享 id 找社团，要求是其成员
    private fun handleComments(call: ApiCall, user: User): JSONObject? {
        if (call.action != "get_guild_share_comments" && call.action != "add_guild_share_comment") return null
        val share = shares.find { it.id == call.int("main_id") }
        if (share == null || guilds.none { it.id == share.guildId && user.id in it.roles }) return app.fail("分享不存在")
        return if (call.action == "get_guild_share_comments") {
            val mains = comments.filter { it.shareId == share.id && it.rootId == 0 }
            val size = call.int("page_size").takeIf { it > 0 } ?: 10
            val page = mains.drop((maxOf(call.int("page"), 1) - 1) * size).take(size)
            app.ok(JSONObject().put("comments", list(page.map { commentJson(it) })).put("total", mains.size)
                .put("has_more", maxOf(call.int("page"), 1) * size < mains.size))
        } else {
            val parent = comments.find { it.id == call.int("parent_id") && it.shareId == share.id }
            when {
                call.str("content").isBlank() -> app.fail("评论不能为空")
                call.int("parent_id") != 0 && parent == null -> app.fail("评论不存在")
                else -> {
                    val rootId = parent?.let { if (it.rootId == 0) it.id else it.rootId } ?: 0
                    comments += Comment(++lastId, share.id, user.id, call.str("content"), now(), rootId, parent?.takeIf { it.rootId != 0 }?.author)
                    ok("评论成功")
                }
            }
        }
    }
}
