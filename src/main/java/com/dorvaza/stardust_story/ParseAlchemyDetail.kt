/*
 * Reads a get_enhance_info reply into an AlchemyDetail: the piece of equipment (name, icon, rarity,
 * enhance level, lock), its stat rows and affixes, and the enhance recipe's figures, gold cost,
 * materials and the reasons it can't be enhanced now.
 */
package com.dorvaza.stardust_story

import org.json.JSONArray
import org.json.JSONObject

fun parseAlchemyDetail(json: JSONObject): AlchemyDetail {
    fun objects(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
    val reasons = json.optJSONArray("block_reasons")
    return AlchemyDetail(
        json.optInt("inventory_id"), json.optString("name"), json.optString("icon"), json.optString("rarity", "normal"),
        json.optInt("enhance_level"), json.optBoolean("locked"),
        objects(json.optJSONArray("stats")).map { AlchemyStatRow(it.optString("name"), it.optString("icon"), it.optInt("base"), it.optInt("enhance"), it.optInt("final")) },
        objects(json.optJSONArray("affixes")).map { AlchemyAffix(it.optString("key"), it.optString("name"), it.optInt("value")) },
        json.optInt("next_points"), json.optBoolean("max_level"), json.optInt("recipe_id"), json.optInt("success_rate"),
        json.optInt("proficiency_gain"), json.optInt("craft_time", 10), json.optInt("gold_cost"), json.optBoolean("can_enhance"),
        (0 until (reasons?.length() ?: 0)).map { reasons!!.getString(it) },
        objects(json.optJSONArray("materials")).map { AlchemyMaterial(it.optString("name"), it.optString("icon"), it.optInt("owned"), it.optInt("count"), it.optBoolean("enough")) }
    )
}
