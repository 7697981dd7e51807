/*
 * Decoration of the club share comment input: a hint (naming the reply target when there is one)
 * while the input is empty, then the text field itself, centred vertically.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
fun GuildShareInputDecoration(
    inputTextValue: String,
    replyTarget: MutableState<GuildComment?>,
    innerTextField: @Composable () -> Unit
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        if (inputTextValue.isEmpty()) {
            Text(replyTarget.value?.let { "回复 @${it.author}" } ?: "说点什么吧...", color = muted, fontSize = 13.sp)
        }
        innerTextField()
    }
}
