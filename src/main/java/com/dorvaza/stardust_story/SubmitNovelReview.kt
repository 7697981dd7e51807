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
            // The whole list is replaced rather than appended, which lets Compose readers
            // recompose. A missing reviews array gives an empty list.
            reviews.value = novelReviewsOf(detailJson.getJSONObject("data"))
        }
    } else {
        android.widget.Toast.makeText(
            context,
            json.optString("message", "发布失败"),
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
