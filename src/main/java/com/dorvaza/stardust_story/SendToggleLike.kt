/*
 * Sends a like toggle for one post by id; the caller never learns the outcome.
 */
package com.dorvaza.stardust_story

import android.content.Context

// Failures are ignored.
internal suspend fun sendToggleLike(context: Context, post: CdPost) {
    try {
        ApiClient.post(context, mapOf("action" to "cl_dango_toggle_like", "post_id" to post.id.toString()))
    } catch (_: Exception) { }
}
