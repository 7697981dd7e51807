/*
 * Posts a comment on a guild share on the IO dispatcher. It returns the raw response text, or an
 * empty string when there is no body. Network exceptions are not caught and reach the caller.
 */
package com.dorvaza.stardust_story

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

internal suspend fun ApiClient.addGuildShareComment(
    context: Context,
    shareId: Int,
    content: String,
    parentId: Int?
): String = withContext(Dispatchers.IO) {
    val builder = FormBody.Builder()
        .add("action", "app_add_guild_share_comment")
        .add("share_id", shareId.toString())
        .add("content", content)
    
    // A null, zero or negative parentId leaves out parent_id, so the comment is sent without a
    // parent.
    if (parentId != null && parentId > 0) {
        builder.add("parent_id", parentId.toString())
    }
    
    val request = Request.Builder()
        .url(ApiClient.BASE_URL)
        .header("Authorization", "Bearer ${ApiClient.getToken(context)}")
        .post(builder.build())
        .build()
    
    ApiClient.client.newCall(request).execute().use { it.body?.string() ?: "" }
}
