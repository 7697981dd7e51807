/*
 * Stand-in for the community API's "me" actions, not the real server: in-memory profile extras
 * (avatar, signature, background, purification, last community transfer), user cards, follows, blocks and
 * bag items between stored users, the collection of every item kind seen and achievements, and account changes (password, email, community, deletion). Also the app
 * version and the APK that check_app_update points at.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import org.json.JSONArray
import org.json.JSONObject

class MeStandIn(private val app: AppApiStandIn) {
    class Profile(var avatar: String = "", var signature: String = "", var profileBg: String = "", var purification: Double = 100.0, var lastTransfer: Long = 0)
    class Item(val id: Int, var owner: Int, val name: String, val icon: String, var quantity: Int, val actions: List<String>)

    val profiles = mutableMapOf<Int, Profile>()
    val follows = mutableSetOf<Pair<Int, Int>>() // (关注者, 被关注者)
    val blocks = mutableSetOf<Pair<Int, Int>>() // (拉黑者, 被拉黑者)
    val items = mutableListOf<Item>()
    val itemKinds = linkedMapOf<String, String>() // 出现过的物品：名称 → 图标（图鉴）
    var appVersion = "1.0.0"
    var apk = ByteArray(64 * 1024) { (it % 251).toByte() }

    fun profile(user: User) = profiles.getOrPut(user.id) { Profile() }

    private var lastItemId = 0

    fun giveItem(user: User, name: String, icon: String = "🎁", quantity: Int = 1, actions: List<String> = listOf("use", "gift", "discard")) =
        Item(++lastItemId, user.id, name, icon, quantity, actions).also { items += it; itemKinds[name] = icon }

    // me_stats 的 user 对象补上资料与计数
    fun stats(user: User, json: JSONObject): JSONObject = profile(user).let {
        json.put("avatar", it.avatar).put("signature", it.signature).put("purification", it.purification)
            .put("following_count", follows.count { f -> f.first == user.id })
            .put("follower_count", follows.count { f -> f.second == user.id })
    }

    fun appUpdate(): JSONObject = app.ok(JSONObject().put("version", appVersion)
        .put("download_url", app.fileUrl("stardust_$appVersion.apk") { apk }))

    // 上次传送后还需等待的天数（不足一天按一天算）
    private fun cooldownDays(p: Profile, days: Int): Int {
        val left = p.lastTransfer + days * DAY - System.currentTimeMillis()
        return if (p.lastTransfer == 0L || left <= 0) 0 else ((left + DAY - 1) / DAY).toInt()
    }

    private fun userCard(u: User) = JSONObject().put("id", u.id).put("nickname", u.nickname).put("avatar", profiles[u.id]?.avatar ?: "")


    // 关注并通知被关注的人
    fun follow(user: User, target: User) {
        follows += user.id to target.id
        app.notifications.notify(target, user, "friend_activity", "${user.nickname} 关注了你", "", 0)
    }
    fun handle(call: ApiCall, user: User): JSONObject? {
        val p = profile(user)
        return when (call.action) {
            "update_profile" -> when {
                call.str("nickname").isBlank() -> app.fail("昵称不能为空")
                call.str("nickname") != user.nickname && p.purification < 80 -> app.fail("净化度不足 80，无法修改昵称")
                else -> {
                    if (call.str("nickname") != user.nickname) p.purification -= 20
                    user.nickname = call.str("nickname")
                    p.signature = call.str("signature")
                    val emoji = call.str("avatar_emoji").ifEmpty { call.str("avatar") }
                    p.avatar = call.files["avatar_file"]?.let { app.saveFile(it, "jpg") } ?: emoji.ifEmpty { p.avatar }
                    app.ok(JSONObject()).put("message", "资料已更新")
                }
            }
            "update_profile_bg", "upload_profile_bg" -> {
                val file = call.files["custom_bg"] ?: call.files["bg_image"]
                p.profileBg = if (file != null) app.saveFile(file, "jpg") else call.str("profile_bg")
                app.ok(JSONObject().put("profile_bg", p.profileBg))
            }
            "get_transfer_status" -> {
                val item = items.firstOrNull { it.owner == user.id && it.name == TRANSFER_ITEM }
                app.ok(JSONObject().put("purification", p.purification).put("transfer_item_id", item?.id ?: 0)
                    .put("transfer_item_name", item?.name ?: "").put("normal_cooldown_days", cooldownDays(p, 30))
                    .put("item_cooldown_days", cooldownDays(p, 7)))
            }
            "change_community" -> {
                val item = items.firstOrNull { it.id == call.int("use_item_id") && it.owner == user.id && it.name == TRANSFER_ITEM }
                when {
                    app.communities.none { it.first == call.str("community") } -> app.fail("社区不存在")
                    call.str("community") == user.community -> app.fail("你已经在这个社区了")
                    call.int("use_item_id") > 0 && item == null -> app.fail("没有可用的传送道具")
                    item != null && cooldownDays(p, 7) > 0 -> app.fail("传送冷却中，还需 ${cooldownDays(p, 7)} 天")
                    item == null && p.purification < 100 -> app.fail("净化度不足 100，无法传送")
                    item == null && cooldownDays(p, 30) > 0 -> app.fail("传送冷却中，还需 ${cooldownDays(p, 30)} 天")
                    else -> {
                        item?.let { items -= it }
                        user.community = call.str("community")
                        p.lastTransfer = System.currentTimeMillis()
                        app.ok(JSONObject()).put("message", "传送成功")
                    }
                }
            }
            "friend_list" -> {
                val ids = if (call.str("type") == "followers") follows.filter { it.second == user.id }.map { it.first }
                    else follows.filter { it.first == user.id }.map { it.second }
                val friends = app.users.filter { it.id in ids }.map { u ->
                    userCard(u).put("is_mutual", (user.id to u.id) in follows && (u.id to user.id) in follows)
                }
                app.ok(JSONObject().put("friends", JSONArray(friends)).put("limit", FOLLOW_LIMIT)
                    .put("current_count", follows.count { it.first == user.id }))
            }
            "toggle_follow" -> {
                val target = call.int("target_id")
                when {
                    follows.remove(user.id to target) -> app.ok(JSONObject()).put("message", "已取消关注")
                    app.users.none { it.id == target } || target == user.id -> app.fail("用户不存在")
                    follows.count { it.first == user.id } >= FOLLOW_LIMIT -> app.fail("关注数已达上限")
                    else -> { follow(user, app.users.first { it.id == target }); app.ok(JSONObject()).put("message", "关注成功") }
                }
            }
            "get_user_card_info" -> app.users.find { it.id == call.int("target_id") }?.let {
                app.ok(stats(it, userCard(it).put("signature", profile(it).signature)).put("is_following", (user.id to it.id) in follows))
            } ?: app.fail("用户不存在")
            "check_block" -> app.ok(JSONObject().put("blocked", (user.id to call.int("target_id")) in blocks))
            "get_blocks" -> app.ok(JSONObject().put("blocks", JSONArray(app.users.filter { (user.id to it.id) in blocks }.map(::userCard))))
            "toggle_block" -> if (blocks.remove(user.id to call.int("target_id"))) app.ok(JSONObject()).put("message", "已解除拉黑")
                else { blocks += user.id to call.int("target_id"); app.ok(JSONObject()).put("message", "已拉黑") }
            "item_list" -> app.ok(JSONObject().put("items", JSONArray(items.filter { it.owner == user.id }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("icon", it.icon).put("quantity", it.quantity).put("actions", JSONArray(it.actions))
            })))
            "use_item", "discard_item", "gift_item" -> {
                val item = items.firstOrNull { it.id == call.int("item_id") && it.owner == user.id }
                val friend = app.users.firstOrNull { it.id == call.int("friend_id") }
                val verb = mapOf("use_item" to "use", "discard_item" to "discard", "gift_item" to "gift").getValue(call.action)
                when {
                    item == null -> app.fail("物品不存在")
                    verb !in item.actions -> app.fail("该物品不能这样用哦")
                    verb == "gift" && (friend == null || friend == user) -> app.fail("请选择赠送对象")
                    else -> {
                        if (verb == "discard" || --item.quantity == 0) items -= item
                        if (verb == "gift") giveItem(friend!!, item.name, item.icon, 1, item.actions)
                        app.ok(JSONObject()).put("message", mapOf("use" to "使用了", "discard" to "丢弃了", "gift" to "送出了").getValue(verb) + "「${item.name}」")
                    }
                }
            }
            "get_collection_status" -> app.ok(JSONObject().put("collection", JSONArray(itemKinds.map { (name, icon) ->
                JSONObject().put("name", name).put("icon", icon).put("owned", items.any { it.owner == user.id && it.name == name })
            })))
            "get_achievements" -> {
                val owned = items.filter { it.owner == user.id }.map { it.name }.distinct().size
                val achievements = listOf(
                    Triple("🤝", "初次关注", "关注一位星尘旅人") to follows.any { it.first == user.id },
                    Triple("🎒", "小小收藏家", "收集 3 种物品") to (owned >= 3)
                ).map { (a, unlocked) -> JSONObject().put("icon", a.first).put("title", a.second).put("desc", a.third).put("unlocked", unlocked) }
                app.ok(JSONObject().put("achievements", JSONArray(achievements)).put("owned_items_count", owned))
            }
            "change_password" -> when {
                call.str("old_password") != user.password -> app.fail("当前密码错误")
                call.str("new_password").length < 6 -> app.fail("新密码至少 6 位")
                else -> { user.password = call.str("new_password"); app.ok(JSONObject()).put("message", "密码修改成功") }
            }
            "change_email" -> when {
                "@" !in call.str("new_email") -> app.fail("邮箱格式不正确")
                else -> { user.email = call.str("new_email").trim(); app.ok(JSONObject()).put("message", "邮箱修改成功") }
            }
            "delete_account" -> if (call.str("password") != user.password) app.fail("密码错误") else {
                app.users -= user
                app.sessions.values.removeAll { it == user }
                app.ok(JSONObject())
            }
            else -> null
        }
    }

    companion object {
        const val TRANSFER_ITEM = "星门传送券"
        const val FOLLOW_LIMIT = 50
        private const val DAY = 24 * 60 * 60 * 1000L
    }
}
