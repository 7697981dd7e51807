/*
 * A no-argument callback that stores its captured session as the current chat user.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

private class MessageSessionSelect(
    private val session: ChatSession,
    private val currentChatUser: MutableState<ChatSession?>
) : () -> Unit {
    override fun invoke() {
        currentChatUser.value = session
    }
}
