/*
 * Toggles the post's favorite on the server and discards any thrown exception.
 */
package com.dorvaza.stardust_story

import android.content.Context

internal suspend fun toggleFavoriteSafely(context: Context, post: ClPost) {
    try {
        ApiClient.toggleFavorite(context, post.id)
    } catch (e: Exception) {
    }
}
