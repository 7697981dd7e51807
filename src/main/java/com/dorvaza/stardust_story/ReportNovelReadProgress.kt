/*
 * Sends the given chapter's id as the novel's read progress, silently discarding any exception the
 * call throws.
 */
package com.dorvaza.stardust_story

import android.content.Context

suspend fun reportNovelReadProgress(context: Context, novelId: Int, currentChapter: ReaderChapter) {
    try {
        ApiClient.reportReadProgress(context, novelId, currentChapter.id)
    } catch (_: Exception) {
    }
}
