/*
 * Animates the log's scroll to its current maximum so the newest entries show.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.ScrollState

/**
 * 滚动到日志底部协程
 */
suspend fun scrollLogToEnd(logScrollState: ScrollState) {
    logScrollState.animateScrollTo(logScrollState.maxValue)
}
