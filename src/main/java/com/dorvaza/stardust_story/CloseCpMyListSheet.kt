/*
 * Hides the list sheet by clearing shown, then calls onDismiss 300 ms later.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun closeCpMyListSheet(onDismiss: () -> Unit, shown: MutableState<Boolean>) {
    shown.value = false
    delay(300)
    onDismiss()
}
