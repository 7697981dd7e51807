/*
 * Click handler that shares a post as plain text: it builds an ACTION_SEND intent that quotes the
 * post title and opens the system chooser.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.content.Intent

class SharePostAction(
    private val context: Context,
    private val p: YumemiPost,
) : () -> Unit {
    override fun invoke() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "分享星尘物语帖子")
            putExtra(Intent.EXTRA_TEXT, "快来看看这篇有趣的帖子：《${p.title}》—— 来自星尘物语社区！")
        }
        context.startActivity(Intent.createChooser(shareIntent, "分享到"))
    }
}
