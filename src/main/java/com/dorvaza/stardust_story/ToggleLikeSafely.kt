/*
 * Toggles the post's like on the server and discards any thrown exception.
 */
package com.dorvaza.stardust_story

import android.content.Context

internal suspend fun toggleLikeSafely(context: Context, post: ClPost) {
    try {
        ApiClient.toggleLike(context, post.id)
    } catch (e: Exception) {
    }
}
