/*
 * Renders the home header from current state values and wires its notification click to open
 * notifications and clear the unread flag together.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.HomeScreenHeaderItem(
    nickname: MutableState<String>,
    avatarStr: MutableState<String>,
    hasUnreadNoti: MutableState<Boolean>,
    showNotifications: MutableState<Boolean>
) {
    HomeHeader(
        nickname = nickname.value,
        avatarStr = avatarStr.value,
        hasUnreadNoti = hasUnreadNoti.value,
        onNotificationClick = remember {
            {
                showNotifications.value = true
                hasUnreadNoti.value = false
            }
        }
    )
}
