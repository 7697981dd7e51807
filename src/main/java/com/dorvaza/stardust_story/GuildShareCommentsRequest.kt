/*
 * Posts a form asking for one page of comments under a share and parent id, always with a bearer
 * token, and returns the body text. Nothing is caught here, so network errors reach the caller.
 */
package com.dorvaza.stardust_story

import android.content.Context
import okhttp3.FormBody
import okhttp3.Request

private suspend fun guildShareCommentsRequest(
    shareId: Int,
    parentId: Int,
    page: Int,
    context: Context
): String {
    val formBody = FormBody.Builder()
        .add("action", "app_get_guild_share_comments")
        .add("share_id", shareId.toString())
        .add("parent_id", parentId.toString())
        .add("page", page.toString())
        .build()
    val request = Request.Builder()
        .url(ApiClient.BASE_URL)
        .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
        .post(formBody)
        .build()
    // use closes the response once the body is read.
    return ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
}
