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
    private val currentTabDelegate: MutableState<String>,
    private val hasMorePostsDelegate: MutableState<Boolean>,
    private val isLoadingPostsDelegate: MutableState<Boolean>,
    private val postsPageDelegate: MutableState<Int>,
    private val context: Context,
    private val charId: Int,
    private val character: MadokaCharacter,
    private val postsDelegate: MutableState<List<MadokaCharPost>>,
    private val hasMoreMessagesDelegate: MutableState<Boolean>,
    private val isLoadingMessagesDelegate: MutableState<Boolean>,
    private val messagesPageDelegate: MutableState<Int>,
    private val messagesDelegate: MutableState<List<MadokaCharMessage>>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The emitted index is ignored; only the tab string picks the branch, and any other tab
        // value does nothing.
        if (currentTabDelegate.value == "posts") {
            // No request is made when the last page has been reached or while the loading flag is
            // still set.
            if (hasMorePostsDelegate.value && !isLoadingPostsDelegate.value) {
                // The requested page is the current page plus one, so page 2 follows page 1.
                loadPosts(context, charId, character, isLoadingPostsDelegate, hasMorePostsDelegate, postsDelegate, postsPageDelegate, postsPageDelegate.value + 1, false)
            }
        } else if (currentTabDelegate.value == "board") {
            if (hasMoreMessagesDelegate.value && !isLoadingMessagesDelegate.value) {
                loadMessages(context, charId, isLoadingMessagesDelegate, hasMoreMessagesDelegate, messagesDelegate, messagesPageDelegate, messagesPageDelegate.value + 1, false)
            }
        }
    }
}
