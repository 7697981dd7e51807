/*
 * Sends a like toggle for one post and writes the result into the feed list at a given index. It
 * replaces the whole list so Compose sees a new value. On success the server's liked flag and
 * count are used; on a refusal or an error the slot gets post as passed in, along with a toast.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun likePost(
    context: Context,
    post: FeedPost,
    isNowLiked: Boolean,
    newLikes: Int,
    feedsState: MutableState<List<FeedPost>>,
    index: Int
) {
    try {
        val res = ApiClient.toggleLike(context, post.id)
        val json = JSONObject(res)
        if (json.optBoolean("success")) {
            val dataObj = json.getJSONObject("data")
            // isNowLiked and newLikes only fill in for fields the server leaves out: with data
            // {"liked":true} and newLikes 5, the post shows as liked with 5 likes.
            val statusIsLiked = dataObj.optBoolean("liked", isNowLiked)
            val statusLikes = dataObj.optInt("count", newLikes)
            val updatedPost = post.copy(likes = statusLikes, isLiked = statusIsLiked)
            val newList = feedsState.value.toMutableList()
            // index must still point at this post's slot in the current feed list.
            newList[index] = updatedPost
            feedsState.value = newList
        } else {
            val rollbackPost = post.copy(isLiked = post.isLiked, likes = post.likes)
            val newList = feedsState.value.toMutableList()
            newList[index] = rollbackPost
            feedsState.value = newList
            Toast.makeText(
                context, json.optString("message", "点赞失败"), Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        val rollbackPost = post.copy(isLiked = post.isLiked, likes = post.likes)
        val newList = feedsState.value.toMutableList()
        newList[index] = rollbackPost
        feedsState.value = newList
        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
    }
}
