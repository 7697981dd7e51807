/*
 * Hides the sheet by clearing shown, waits 300 ms, then calls onDismiss.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun closeDjMyWorksSheet(shown: MutableState<Boolean>, onDismiss: () -> Unit) {
    shown.value = false
    delay(300)
    onDismiss()
}
