/*
 * Draws the gray placeholder hint over a text field only while the shared input text is empty,
 * then always draws the wrapped field content after it.
 */
package com.dorvaza.stardust_story

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

class MadokaGameChatInputDecoration(private val inputText: MutableState<String>, private val currentChannel: MutableState<String>, private val whisperTargetId: MutableState<Int>) {

    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // Placeholder shown while the input field is empty
        if (inputText.value.isEmpty()) {
            Text(
                if (currentChannel.value == "whisper") "私聊(ID:" + whisperTargetId.value.toString() + ")..." else "说点什么...",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
        innerTextField()
    }
}
