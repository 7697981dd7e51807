/*
 * Turns each emitted index into a request for the next page of whichever tab is active, calling
 * loadPosts for "posts" or loadMessages for "board". All paging state lives in the shared
 * MutableState holders it receives. It reads the page number, more-pages flag and loading flag at
 * each emission and hands the same holders on to the loader.
 */
package com.dorvaza.stardust_story

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 列表接近底部时，按当前标签页加载下一页（动态或留言板）。
 */
internal class MadokaCharacterLoadMoreCollector(
    private val currentTab: MutableState<String>,
    private val hasMorePosts: MutableState<Boolean>,
    private val isLoadingPosts: MutableState<Boolean>,
    private val postsPage: MutableState<Int>,
    private val context: Context,
    private val charId: Int,
    private val character: MadokaCharacter,
    private val posts: MutableState<List<MadokaCharPost>>,
    private val hasMoreMessages: MutableState<Boolean>,
    private val isLoadingMessages: MutableState<Boolean>,
    private val messagesPage: MutableState<Int>,
    private val messages: MutableState<List<MadokaCharMessage>>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The emitted index is ignored; only the tab string picks the branch, and any other tab
        // value does nothing.
        if (currentTab.value == "posts") {
            // No request is made when the last page has been reached or while the loading flag is
            // still set.
            if (hasMorePosts.value && !isLoadingPosts.value) {
                // The requested page is the current page plus one, so page 2 follows page 1.
                loadPosts(context, charId, character, isLoadingPosts, hasMorePosts, posts, postsPage, postsPage.value + 1, false)
            }
        } else if (currentTab.value == "board") {
            if (hasMoreMessages.value && !isLoadingMessages.value) {
                loadMessages(context, charId, isLoadingMessages, hasMoreMessages, messages, messagesPage, messagesPage.value + 1, false)
            }
        }
    }
}
