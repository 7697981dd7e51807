/*
 * Reads a get_learnable_items reply into LearnItemData rows: each item's id, name, icon, the life
 * skill it teaches, whether it is learned or can be learned, its gold and material costs and the
 * reasons it can't be learned yet.
 */
package com.dorvaza.stardust_story

import org.json.JSONObject

fun parseLearnItems(json: JSONObject): List<LearnItemData> {
    val arr = json.optJSONArray("items") ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val mats = o.optJSONArray("materials")
        val reasons = o.optJSONArray("reasons")
        LearnItemData(
            o.optString("id"), o.optString("name"), o.optString("icon"), o.optString("skill", "global"),
            o.optBoolean("learned"), o.optBoolean("can_learn"), o.optInt("gold"),
            (0 until (mats?.length() ?: 0)).map { mats!!.getJSONObject(it).let { m -> LearnItemMaterial(m.optString("name"), m.optInt("owned"), m.optInt("count")) } },
            (0 until (reasons?.length() ?: 0)).map { reasons!!.getString(it) }
        )
    }
}
