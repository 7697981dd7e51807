package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// 关注/粉丝用户数据
data class FollowUser(
    val id: Int,
    val nickname: String,
    val avatar: String?,
    val isMutual: Boolean
)

/*
 * Asks the server to toggle following a user and, on a success flag, marks the state as followed
 * and shows a short toast.
 */
internal suspend fun followUser(context: Context, userId: Int, isFollowed: MutableState<Boolean>) {
    val result = ApiClient.toggleFollow(context, userId)
    val json = JSONObject(result)
    if (json.optBoolean("success", false)) {
        isFollowed.value = true
        Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show()
    }
}
