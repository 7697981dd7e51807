/*
 * Sets shown to false, then calls onDismiss after a 300 ms delay.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun closeCpCreateSheet(onDismiss: () -> Unit, shown: MutableState<Boolean>) {
    shown.value = false
    delay(300)
    onDismiss()
}
