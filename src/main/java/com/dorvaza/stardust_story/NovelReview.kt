/*
 * One book review, and the reading of a novel detail reply's reviews array into them (used by the
 * detail page and again after a review is posted).
 */
package com.dorvaza.stardust_story

import org.json.JSONObject

data class NovelReview(val id: Long, val nickname: String, val avatar: String, val rating: Int, val date: String, val content: String)

fun novelReviewsOf(data: JSONObject): List<NovelReview> {
    val revArr = data.optJSONArray("reviews")
    val revList = mutableListOf<NovelReview>()
    if (revArr != null) {
        for (j in 0 until revArr.length()) {
            val r = revArr.getJSONObject(j)
            // Missing fields fall back to the defaults shown here, and created_at keeps
            // only its first 10 characters.
            revList += NovelReview(
                r.optLong("id"),
                r.optString("nickname", "匿名用户"),
                r.optString("avatar", "🌸"),
                r.optInt("rating", 5),
                r.optString("created_at", "").take(10),
                r.optString("content")
            )
        }
    }
    return revList
}
