/*
 * Starts the follow list by reading the current tab once and passing its string, with the shared
 * loading, list and count states, to loadFollows, so later tab changes are not seen by this call.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun followsInitialLoad(
    currentTab: MutableState<String>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    context: Context,
    friends: MutableState<List<FollowUser>>,
    currentCount: MutableIntState,
    limitCount: MutableIntState
) {
    // 初始加载
    loadFollows(
        scope = scope,
        isLoading = isLoading,
        context = context,
        friends = friends,
        currentCount = currentCount,
        limitCount = limitCount,
        currentTab = currentTab.value
    )
}
