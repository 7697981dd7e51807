/*
 * Starts the first comments fetch by handing all the shared comment state to fetchCommentsPage
 * with its final flag set to true. The scroll-driven loads in CommentsPageCollector pass false
 * instead.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CommentsInitialLoad(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val context: Context,
    private val page: MutableIntState,
    private val comments: MutableState<List<JSONObject>>,
) {
    fun start() {
        // 首次加载，重置分页
        fetchCommentsPage(scope, isLoading, hasMore, context, page, comments, true)
    }
}
