/*
 * Renders a centered footer row at the end of a lazy list. The row says whether more items are
 * loading, can still be loaded, or have run out. All five states are held by the caller and only
 * read here. The current tab decides which pair of loading and has-more flags applies. Because
 * these are Compose states read inside invoke, any change to them recomposes the footer with new
 * text.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 加载更多页脚 / 加载更多指示器。
 */
internal class LoadMoreFooter(
    private val currentTab: MutableState<String>,
    private val isLoadingPosts: MutableState<Boolean>,
    private val hasMorePosts: MutableState<Boolean>,
    private val isLoadingMessages: MutableState<Boolean>,
    private val hasMoreMessages: MutableState<Boolean>,
) {

    /**
     * Implementing the LazyItemScope item function type lets an instance be passed directly as
     * list item content.
     */
    @Composable
    operator fun invoke(
        itemScope: androidx.compose.foundation.lazy.LazyItemScope,
    ) {
        // 根据当前标签页的加载状态选择提示文字
            val displayText = if (currentTab.value == "posts") {
                // Any tab value other than "posts" falls through to the message flags.
                if (isLoadingPosts.value) {
                    "加载中..."
                } else {
                    // Loading is checked first, so it wins: with isLoadingPosts true and
                    // hasMorePosts false, the text is still 加载中...
                    if (hasMorePosts.value) {
                        "上滑加载更多"
                    } else {
                        "已经到底了~"
                    }
                }
            } else {
                if (isLoadingMessages.value) {
                    "加载中..."
                } else {
                    if (hasMoreMessages.value) {
                        "上滑加载更多"
                    } else {
                        "已经到底了~"
                    }
                }
            }
            // 提示文字 Text(...)：所有状态共用文字选择，差异仅在 text 实参
            Box(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                Text(
                    displayText,
                    color = muted,
                    fontSize = 11.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                )
            }
    }
}
