/*
 * Posts a review through ApiClient. On success it closes the dialog, shows a toast, then fetches
 * the novel detail again to replace the review list. On failure it only toasts the returned
 * message.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun submitNovelReview(
    context: Context,
    novelId: Int,
    rating: Int,
    content: String,
    showReviewDialog: MutableState<Boolean>,
    reviews: MutableState<List<NovelReview>>,
) {
    val json = org.json.JSONObject(ApiClient.addNovelReview(context, novelId, rating, content))
    if (json.optBoolean("success")) {
        showReviewDialog.value = false
        android.widget.Toast.makeText(context, "书评发布成功", android.widget.Toast.LENGTH_SHORT).show()
        // 刷新评论列表
        val detailJson = org.json.JSONObject(ApiClient.getNovelDetail(context, novelId))
        // If this refresh fails, the review still counts as posted, but the list keeps its old
        // contents.
        if (detailJson.optBoolean("success")) {
            val revArr = detailJson.getJSONObject("data").optJSONArray("reviews")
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
            // The whole list is replaced rather than appended, which lets Compose readers
            // recompose. A missing reviews array gives an empty list.
            reviews.value = revList
        }
    } else {
        android.widget.Toast.makeText(
            context,
            json.optString("message", "发布失败"),
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
