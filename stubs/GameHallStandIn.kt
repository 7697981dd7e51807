/*
 * Stand-in for the game server's hall actions, not the real server: each user's hero (made on
 * first ask from the user's nickname) with gold and inventory, market listings and the global drop
 * feed, kept in memory; GameStandIn's dispatcher hands it every action it does not know.
 */
package com.dorvaza.stardust_story.stubs

import com.dorvaza.stardust_story.stubs.AppApiStandIn.User
import org.json.JSONArray
import org.json.JSONObject

object GameHallStandIn {
    class Hero(val name: String, var level: Int = 1, var gold: Int = 1000, var purification: Int = 100)
    class Listing(val id: Int, val seller: Int, val name: String, val icon: String, val price: Int, val time: String)
    class Feed(val title: String, val icon: String, val content: String, val drops: JSONArray, val time: String)

    val heroes = mutableMapOf<Int, Hero>()
    val listings = mutableListOf<Listing>()
    val feeds = mutableListOf<Feed>()

    fun hero(user: User) = heroes.getOrPut(user.id) { Hero(user.nickname) }

    fun handle(call: ApiCall, user: User): JSONObject? = when (call.action) {
        "get_my_hero" -> ok().put("hero", hero(user).let { h ->
            JSONObject().put("name", h.name).put("level", h.level).put("gold", h.gold).put("purification", h.purification)
                .put("current_hp", 100 * h.level).put("base_hp", 100 * h.level).put("current_mp", 50 * h.level).put("base_mp", 50 * h.level)
                .put("base_atk", 10 * h.level).put("matk", 10 * h.level).put("base_def", 8 * h.level).put("base_mdef", 8 * h.level)
                .put("base_speed", 5 * h.level).put("base_spirit", 5 * h.level)
                .put("skills", JSONArray().put(JSONObject().put("name", "魔法箭").put("icon", "🏹").put("current_level", h.level)
                    .put("is_ultimate", 0).put("description", "射出粉色的魔力之箭").put("base_value", 20 * h.level).put("mp_cost", 10)))
        })
        "get_inventory" -> ok().put("inventory", JSONObject().put("equip", JSONArray()).put("item", JSONArray()).put("other", JSONArray()))
        "get_recent_activity" -> ok().put("activities", JSONArray(listings.reversed().map {
            JSONObject().put("type", "market").put("title", "${heroes[it.seller]?.name ?: ""} 上架了 ${it.name}")
                .put("content", "${it.price} 金币").put("created_at", it.time).put("icon", it.icon).put("target_id", it.id)
        }))
        "get_global_feed" -> ok().put("feeds", JSONArray(feeds.reversed().map {
            JSONObject().put("type", "drop").put("title", it.title).put("icon", it.icon).put("content", it.content)
                .put("drops_json", it.drops.toString()).put("time_text", it.time)
        }))
        else -> null
    }

    private fun ok() = JSONObject().put("success", true)
}
