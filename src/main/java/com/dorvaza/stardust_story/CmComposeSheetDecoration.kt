/*
 * Decoration of the memory text field: the field itself, with a grey placeholder while it is empty.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

fun CmComposeSheetDecoration(content: MutableState<String>): @Composable (innerTextField: @Composable () -> Unit) -> Unit = { inner ->
    Box {
        if (content.value.isEmpty()) Text("写下那段回忆吧（最多 500 字）", color = CmMuted, fontSize = 13.sp)
        inner()
    }
}
