/*
 * Click callback that opens a preview by storing the message's content in the shared image-URL
 * state.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

class PreviewImageClick(
    private val message: ChatMessage,
    private val previewImageUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        previewImageUrl.value = message.content
    }
}
