/*
 * Series list of the publish sheet: the signed-in user's series through ApiClient's
 * get_my_novel_series request (with the app's stored context), as a reply with code 200 when the
 * server says yes, its message and the series.
 */
package com.dorvaza.stardust_story

import org.json.JSONArray
import org.json.JSONObject

object PublishNetwork {
    class SeriesReply(val code: Int, val msg: String, val data: List<SeriesDraft>)

    object api {
        // 用户由 token 认出，userId 不必再发
        suspend fun getMySeries(userId: Int): SeriesReply {
            val json = JSONObject(ApiClient.getMyNovelSeries(ApiClient.appContext, "all"))
            val arr = json.optJSONArray("data") ?: JSONArray()
            val list = (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                SeriesDraft(obj.optInt("id"), obj.optString("type"), obj.optString("title"), obj.optString("desc"), obj.optString("cover_emoji"),
                    obj.optString("cover_gradient"), obj.optString("category"), obj.optInt("chapter_count"))
            }
            return SeriesReply(if (json.optBoolean("success")) 200 else 0, json.optString("message", "获取系列失败"), list)
        }
    }
}
